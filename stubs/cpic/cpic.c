/* Stand-in for SAP's native CPIC library (libsapjco3): the natives of com.sap.conn.rfc.driver.CpicDriver over TCP. */
/*
 * Frames to/from the gateway stand-in: 1 byte type + 4 byte big-endian length + payload.
 *   C connect (tp\0lu\0) -> A | E text;  R register (progid) -> A;  N query (progid) -> A + 4 byte count;
 *   D data (hands the turn over);  X deallocate (optional text);  K keep-alive -> k.
 * Client: SAP_CMINIT3 connects to the gateway, CMSPLN sets the LU, CMALLC sends C and waits for A.
 *   CMSEND buffers; the next receive (cpic_coxread, rflushCMRCV) or CMDEAL sends the buffer as ONE D frame.
 *   A receive returns a D frame in pieces of at most the buffer size, status_received 1 with the last piece;
 *   18 (CM_DEALLOCATED_NORMAL) on X or EOF (the conversation is then gone), -1 when `wait` ms pass (0 = block).
 * Registered server (a registration is one socket to the gateway that sent R):
 *   SAP_CMREGTP3 registers and returns a handle (> 0); SAP_CMUNREGTP3 closes it.
 *   SAP_CMLISTEN(ms) waits until any registration has an event: an incoming C (ready) or a lost gateway
 *     (broken); 0 = event, 10001 = timeout, 20 = no registration. ms: 0 = look once, < 0 = no limit.
 *   SAP_CMGETNEXTHDL gives the handle of a registration with an event (10001 if none).
 *   SAP_CMACCPTP3(conv, handle, ms) waits (like SAP_CMLISTEN) for a C on that registration and turns it into a
 *     conversation on the registration's socket: 0, 10001 = timeout, 20 = broken (unregister, register again).
 *   The conversation ends when an X arrives (answered with X) or with CMDEAL (sends X, waits for the gateway's X);
 *   then the registration takes the next C.
 *   SAP_CMLISTEN3(conv) answers 0 if data is waiting for the conversation, else 10001.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <stdarg.h>
#include <ctype.h>
#include <errno.h>
#include <unistd.h>
#include <fcntl.h>
#include <time.h>
#include <poll.h>
#include <netdb.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <sys/socket.h>
#include <sys/time.h>

#define FN(name) JNICALL Java_com_sap_conn_rfc_driver_CpicDriver_##name
#define ARGS JNIEnv *env, jclass cls
#define CM_ERR 20
#define CM_DEALLOC 18
#define CM_RETRY 10001
#define FRAME_MAX (256 * 1024 * 1024)

typedef struct {
	int used, fd, reg, snc, slen, scap, rlen, roff, ptype, plen;
	char id[9], tp[128], lu[128], partner[256];
	unsigned char *sbuf, *rbuf, *pbuf; /* unsent CMSEND data; D frame being read; frame kept by a keep-alive */
} conv_t;

typedef struct {
	int used, fd, handle, busy, ready, broken, reader, snc;
	char tp[128], lu[128];
} reg_t;

static pthread_mutex_t mtx = PTHREAD_MUTEX_INITIALIZER, trc_mtx = PTHREAD_MUTEX_INITIALIZER;
static conv_t **convs;
static reg_t **regs;
static int nconvs, nregs, conv_counter, reg_counter;
static int connect_timeout = 60000, max_conv = 1000, accept_remote_trace, dns_ttl = 3600, dns_neg_ttl = 600;
static int ping[5];
static char local_addr[64];
static int trace_level;
static FILE *trace_fp;
static char trace_file[1024];
static __thread char last_err[1024];

static void trc(const char *fmt, ...) {
	if (!trace_level)
		return;
	pthread_mutex_lock(&trc_mtx);
	if (trace_fp) {
		struct timeval tv;
		struct tm tm;
		va_list ap;
		gettimeofday(&tv, NULL);
		localtime_r(&tv.tv_sec, &tm);
		fprintf(trace_fp, "%02d:%02d:%02d.%03d [%lx] ", tm.tm_hour, tm.tm_min, tm.tm_sec,
				(int) (tv.tv_usec / 1000), (unsigned long) pthread_self());
		va_start(ap, fmt);
		vfprintf(trace_fp, fmt, ap);
		va_end(ap);
		fputc('\n', trace_fp);
		fflush(trace_fp);
	}
	pthread_mutex_unlock(&trc_mtx);
}

static int err(int rc, const char *fmt, ...) {
	va_list ap;
	va_start(ap, fmt);
	vsnprintf(last_err, sizeof last_err, fmt, ap);
	va_end(ap);
	trc("  error: %s", last_err);
	return rc;
}

static void jcopy(JNIEnv *env, jstring s, char *buf, int n) {
	const char *c;
	buf[0] = 0;
	if (s && (c = (*env)->GetStringUTFChars(env, s, NULL))) {
		snprintf(buf, n, "%s", c);
		(*env)->ReleaseStringUTFChars(env, s, c);
	}
}

static void getid(JNIEnv *env, jbyteArray a, char *id) {
	memset(id, 0, 9);
	if (a && (*env)->GetArrayLength(env, a) >= 8)
		(*env)->GetByteArrayRegion(env, a, 0, 8, (jbyte *) id);
}

static long now_ms(void) {
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return ts.tv_sec * 1000L + ts.tv_nsec / 1000000;
}

/* ---- conversation and registration tables (guarded by mtx) ---- */

static conv_t *find_conv(const char *id) {
	conv_t *c = NULL;
	int i;
	pthread_mutex_lock(&mtx);
	for (i = 0; i < nconvs && !c; i++)
		if (convs[i]->used && !memcmp(convs[i]->id, id, 8))
			c = convs[i];
	pthread_mutex_unlock(&mtx);
	return c;
}

static conv_t *new_conv(void) {
	conv_t *c = NULL;
	int i, n = 0;
	pthread_mutex_lock(&mtx);
	for (i = 0; i < nconvs; i++) {
		if (convs[i]->used)
			n++;
		else if (!c)
			c = convs[i];
	}
	if (n >= max_conv) {
		pthread_mutex_unlock(&mtx);
		err(CM_ERR, "maximum number of conversations (%d) reached", max_conv);
		return NULL;
	}
	if (!c) {
		convs = realloc(convs, (nconvs + 1) * sizeof *convs);
		c = convs[nconvs++] = calloc(1, sizeof *c);
	}
	c->used = 1;
	c->fd = -1;
	c->reg = c->snc = c->slen = c->rlen = c->roff = c->ptype = 0;
	c->tp[0] = c->lu[0] = c->partner[0] = 0;
	snprintf(c->id, sizeof c->id, "%08u", (unsigned) ++conv_counter % 100000000u);
	pthread_mutex_unlock(&mtx);
	return c;
}

static reg_t *find_reg(int handle) {
	reg_t *r = NULL;
	int i;
	pthread_mutex_lock(&mtx);
	for (i = 0; i < nregs && !r; i++)
		if (regs[i]->used && regs[i]->handle == handle)
			r = regs[i];
	pthread_mutex_unlock(&mtx);
	return r;
}

/* ---- sockets and frames ---- */

static int send_all(int fd, const void *b, size_t n) {
	const char *p = b;
	while (n > 0) {
		ssize_t r = send(fd, p, n, MSG_NOSIGNAL);
		if (r < 0 && errno == EINTR)
			continue;
		if (r <= 0)
			return -1;
		p += r;
		n -= r;
	}
	return 0;
}

static int recv_all(int fd, void *b, size_t n) {
	char *p = b;
	while (n > 0) {
		ssize_t r = recv(fd, p, n, 0);
		if (r < 0 && errno == EINTR)
			continue;
		if (r <= 0)
			return -1;
		p += r;
		n -= r;
	}
	return 0;
}

static int send_frame(int fd, int type, const void *p, int n) {
	unsigned char h[5] = {type, n >> 24, n >> 16, n >> 8, n};
	return (fd < 0 || send_all(fd, h, 5) || (n > 0 && send_all(fd, p, n))) ? -1 : 0;
}

/* 0 = frame read (payload malloc'ed, 0-terminated), -1 = timeout, -2 = EOF or error. ms < 0: no limit */
static int read_frame(int fd, int ms, int *type, unsigned char **buf, int *len) {
	unsigned char h[5];
	struct pollfd p = {fd, POLLIN, 0};
	int r, n;
	if (fd < 0)
		return -2;
	while ((r = poll(&p, 1, ms)) < 0 && errno == EINTR)
		;
	if (r == 0)
		return -1;
	if (r < 0 || recv_all(fd, h, 5))
		return -2;
	n = (h[1] << 24) | (h[2] << 16) | (h[3] << 8) | h[4];
	if (n < 0 || n > FRAME_MAX || !(*buf = malloc(n + 1)))
		return -2;
	if (n > 0 && recv_all(fd, *buf, n)) {
		free(*buf);
		return -2;
	}
	(*buf)[n] = 0;
	*type = h[0];
	*len = n;
	return 0;
}

static int service_port(const char *serv) {
	struct servent *se;
	if (*serv && strspn(serv, "0123456789") == strlen(serv))
		return atoi(serv);
	if (!strncmp(serv, "sapgw", 5) && isdigit((unsigned char) serv[5]) && isdigit((unsigned char) serv[6]))
		return (serv[7] == 's' ? 4800 : 3300) + (serv[5] - '0') * 10 + serv[6] - '0';
	se = *serv ? getservbyname(serv, "tcp") : NULL;
	return se ? ntohs(se->s_port) : -1;
}

/* connects to host:serv within connect_timeout, binding to the local address if one is set; -1 on error */
static int tcp_connect(const char *host, const char *serv) {
	struct addrinfo hints, *res, *ai;
	char port[16];
	const char *p;
	int fd = -1, e = 0, rc, one = 1, pt = service_port(serv);
	while ((p = strstr(host, "/H/")))
		host = p + 3;
	if (!*host)
		return err(-1, "no gateway host given");
	if (pt <= 0 || pt > 65535)
		return err(-1, "service '%s' unknown", serv);
	snprintf(port, sizeof port, "%d", pt);
	memset(&hints, 0, sizeof hints);
	hints.ai_family = AF_UNSPEC;
	hints.ai_socktype = SOCK_STREAM;
	if ((rc = getaddrinfo(host, port, &hints, &res)))
		return err(-1, "hostname '%s' unknown: %s", host, gai_strerror(rc));
	for (ai = res; ai; ai = ai->ai_next) {
		struct pollfd pf;
		socklen_t sl = sizeof e;
		e = 0;
		if ((fd = socket(ai->ai_family, SOCK_STREAM, 0)) < 0) {
			e = errno;
			continue;
		}
		if (local_addr[0]) {
			struct addrinfo *la;
			hints.ai_flags = AI_NUMERICHOST | AI_PASSIVE;
			hints.ai_family = ai->ai_family;
			if (!getaddrinfo(local_addr, NULL, &hints, &la)) {
				if (bind(fd, la->ai_addr, la->ai_addrlen))
					e = errno;
				freeaddrinfo(la);
			}
		}
		fcntl(fd, F_SETFL, fcntl(fd, F_GETFL) | O_NONBLOCK);
		pf.fd = fd;
		pf.events = POLLOUT;
		if (!e && connect(fd, ai->ai_addr, ai->ai_addrlen) == 0)
			e = 0;
		else if (!e && errno == EINPROGRESS) {
			while ((rc = poll(&pf, 1, connect_timeout > 0 ? connect_timeout : -1)) < 0 && errno == EINTR)
				;
			if (rc == 0)
				e = ETIMEDOUT;
			else if (getsockopt(fd, SOL_SOCKET, SO_ERROR, &e, &sl))
				e = errno;
		} else if (!e)
			e = errno;
		if (!e) {
			fcntl(fd, F_SETFL, fcntl(fd, F_GETFL) & ~O_NONBLOCK);
			setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &one, sizeof one);
			break;
		}
		close(fd);
		fd = -1;
	}
	freeaddrinfo(res);
	if (fd < 0)
		return err(-1, "partner '%s:%s' not reached: %s", host, port, strerror(e));
	return fd;
}

/* sends a frame and waits for the gateway's A (E: error text); returns 0 or CM_ERR */
static int handshake(int fd, int type, const char *p, int n, int *count) {
	int t, len, r;
	unsigned char *b;
	if (send_frame(fd, type, p, n))
		return err(CM_ERR, "connection to the gateway lost: %s", strerror(errno));
	r = read_frame(fd, connect_timeout > 0 ? connect_timeout : -1, &t, &b, &len);
	if (r == -1)
		return err(CM_ERR, "no answer from the gateway within %d ms", connect_timeout);
	if (r < 0)
		return err(CM_ERR, "connection to the gateway closed");
	r = 0;
	if (t == 'A' && count)
		*count = len >= 4 ? (b[0] << 24) | (b[1] << 16) | (b[2] << 8) | b[3] : 0;
	else if (t == 'E')
		r = err(CM_ERR, "%s", b);
	else if (t != 'A')
		r = err(CM_ERR, "unexpected answer '%c' from the gateway", t);
	free(b);
	return r;
}

static int flush_send(conv_t *c) {
	int r = 0;
	if (c->slen > 0) {
		trc("  send D %d bytes", c->slen);
		r = send_frame(c->fd, 'D', c->sbuf, c->slen);
	}
	c->slen = 0;
	return r;
}

/* ends reading registrations (mtx held); closes the socket of one unregistered meanwhile */
static void release(reg_t **r, int n) {
	while (n-- > 0) {
		r[n]->reader = 0;
		if (!r[n]->used)
			close(r[n]->fd);
	}
}

/* waits for one registration in (handle 0 = any) to get a C, sets ready (or broken); 0, CM_RETRY or CM_ERR */
static int wait_reg(int handle, int ms) {
	long end = now_ms() + ms;
	for (;;) {
		reg_t *mine[64];
		struct pollfd pf[64];
		int i, n = 0, any = 0, hit = 0, left;
		pthread_mutex_lock(&mtx);
		for (i = 0; i < nregs; i++) {
			reg_t *r = regs[i];
			if (!r->used || (handle && r->handle != handle))
				continue;
			any = 1;
			if (r->ready || r->broken)
				hit = 1;
			else if (!r->busy && !r->reader && n < 64) {
				r->reader = 1;
				mine[n] = r;
				pf[n].fd = r->fd;
				pf[n].events = POLLIN;
				pf[n++].revents = 0;
			}
		}
		if (hit || !any)
			release(mine, n);
		pthread_mutex_unlock(&mtx);
		if (hit)
			return 0;
		if (!any)
			return err(CM_ERR, handle ? "registration %d not found" : "no program registered", handle);
		left = ms < 0 ? 100 : (int) (end - now_ms());
		if (left < 0)
			left = 0;
		if (left > 100)
			left = 100;
		if (n == 0)
			usleep(left * 1000 > 10000 ? 10000 : left * 1000);
		else if (poll(pf, n, left) > 0)
			for (i = 0; i < n; i++) {
				int t, len, r;
				unsigned char *b = NULL;
				if (!pf[i].revents)
					continue;
				r = read_frame(pf[i].fd, 0, &t, &b, &len);
				if (r == -1)
					continue;
				if (r < 0 || t == 'C') {
					pthread_mutex_lock(&mtx);
					if (r < 0)
						mine[i]->broken = 1;
					else {
						mine[i]->ready = 1;
						snprintf(mine[i]->tp, sizeof mine[i]->tp, "%s", b);
						snprintf(mine[i]->lu, sizeof mine[i]->lu, "%s", b + strlen((char *) b) + 1);
					}
					pthread_mutex_unlock(&mtx);
					trc("  registration %d: %s", mine[i]->handle, r < 0 ? "gateway lost" : "incoming conversation");
				} else if (t == 'K')
					send_frame(pf[i].fd, 'k', NULL, 0);
				free(b);
			}
		pthread_mutex_lock(&mtx);
		release(mine, n);
		pthread_mutex_unlock(&mtx);
		if (ms >= 0 && now_ms() >= end) {
			pthread_mutex_lock(&mtx);
			for (i = 0; i < nregs; i++)
				if (regs[i]->used && (!handle || regs[i]->handle == handle) && (regs[i]->ready || regs[i]->broken))
					hit = 1;
			pthread_mutex_unlock(&mtx);
			return hit ? 0 : CM_RETRY;
		}
	}
}

/* ends the conversation: a client socket is closed, a registration is free again (or broken) */
static void drop_conv(conv_t *c, int broken) {
	int i, found = 0;
	pthread_mutex_lock(&mtx);
	for (i = 0; c->reg && i < nregs; i++)
		if (regs[i]->used && regs[i]->handle == c->reg) {
			regs[i]->busy = 0;
			regs[i]->broken |= broken;
			found = 1;
		}
	if (!found && c->fd >= 0)
		close(c->fd);
	free(c->rbuf);
	free(c->pbuf);
	c->rbuf = c->pbuf = NULL;
	c->used = 0;
	pthread_mutex_unlock(&mtx);
}

/* next frame for the conversation (one kept by a keep-alive first); answers K, skips empty D */
static int next_frame(conv_t *c, int ms, int *t, unsigned char **b, int *len) {
	int r;
	if (c->ptype) {
		*t = c->ptype;
		*b = c->pbuf;
		*len = c->plen;
		c->ptype = 0;
		c->pbuf = NULL;
		return *t == -2 ? -2 : 0;
	}
	while ((r = read_frame(c->fd, ms, t, b, len)) == 0 && (*t == 'K' || *t == 'k' || (*t == 'D' && !*len))) {
		if (*t == 'K')
			send_frame(c->fd, 'k', NULL, 0);
		free(*b);
	}
	return r;
}

/* after CMDEAL on a registration: wait for the gateway's X so that the registration is free */
static void await_x(conv_t *c) {
	int t, len, r;
	unsigned char *b;
	while ((r = next_frame(c, 10000, &t, &b, &len)) == 0) {
		free(b);
		if (t == 'X')
			break;
	}
	drop_conv(c, r != 0);
}

static int receive(JNIEnv *env, const char *fn, jbyteArray convId, int wait, jbyteArray buf, int max, jintArray cm) {
	char id[9];
	jint data[3] = {0, 0, 0};
	conv_t *c;
	int n, last, rc = 0;
	getid(env, convId, id);
	c = find_conv(id);
	if (buf && (*env)->GetArrayLength(env, buf) < max)
		max = (*env)->GetArrayLength(env, buf);
	if (!c)
		rc = CM_DEALLOC;
	else if (flush_send(c)) {
		err(CM_ERR, "CMSEND: connection to partner lost: %s", strerror(errno));
		drop_conv(c, 1);
		rc = CM_DEALLOC;
	} else if (!c->rbuf) {
		int t = 0, len = 0, r = next_frame(c, wait > 0 ? wait : -1, &t, &c->rbuf, &len);
		if (r == -1) {
			c->rbuf = NULL;
			return -1;
		}
		if (r < 0 || t != 'D') {
			if (r == 0 && t == 'X' && len > 0) {
				data[0] = 1;
				data[2] = len < max ? len : max;
				(*env)->SetByteArrayRegion(env, buf, 0, data[2], (jbyte *) c->rbuf);
				err(CM_DEALLOC, "connection closed by partner: %s", c->rbuf);
			} else
				err(CM_DEALLOC, "connection closed by partner");
			if (r == 0 && t == 'X' && c->reg)
				send_frame(c->fd, 'X', NULL, 0);
			drop_conv(c, r != 0);
			rc = CM_DEALLOC;
		} else {
			c->rlen = len;
			c->roff = 0;
		}
	}
	if (rc == 0) {
		n = c->rlen - c->roff < max ? c->rlen - c->roff : max;
		(*env)->SetByteArrayRegion(env, buf, 0, n, (jbyte *) c->rbuf + c->roff);
		c->roff += n;
		last = c->roff >= c->rlen;
		if (last) {
			free(c->rbuf);
			c->rbuf = NULL;
		}
		data[0] = 1;
		data[1] = last;
		data[2] = n;
	}
	if (cm)
		(*env)->SetIntArrayRegion(env, cm, 0, 3, data);
	trc("%s conv %s rc=%d len=%d last=%d", fn, id, rc, data[2], data[1]);
	return rc;
}

/* ---- natives: settings ---- */

JNIEXPORT jint FN(INIT)(ARGS) {
	return 0;
}

JNIEXPORT jstring FN(getTraceFileName)(ARGS) {
	return trace_file[0] ? (*env)->NewStringUTF(env, trace_file) : NULL;
}

JNIEXPORT jint FN(nativeSetCpicTrace)(ARGS, jint level, jstring file) {
	char name[sizeof trace_file];
	int rc = 0;
	jcopy(env, file, name, sizeof name);
	pthread_mutex_lock(&trc_mtx);
	if (trace_fp)
		fclose(trace_fp);
	trace_fp = NULL;
	trace_file[0] = 0;
	trace_level = level > 0 ? level : 0;
	if (trace_level && name[0] && strcmp(name, "NULL")) {
		if ((trace_fp = fopen(name, "a")))
			strcpy(trace_file, name);
		else {
			trace_level = 0;
			rc = 1;
		}
	}
	pthread_mutex_unlock(&trc_mtx);
	if (rc)
		return err(1, "cannot open CPIC trace file %s: %s", name, strerror(errno));
	trc("CPIC trace level %d", trace_level);
	return 0;
}

JNIEXPORT jint FN(nativeGetCpicTrace)(ARGS) {
	return trace_level;
}

JNIEXPORT jint FN(nativeSetAcceptRemoteTrace)(ARGS, jint v) {
	accept_remote_trace = v;
	trc("accept remote trace %d", v);
	return 0;
}

JNIEXPORT jint FN(nativeSAP_1CMCONNECTTIMEOUT)(ARGS, jint ms) {
	if (ms < 0)
		return err(1, "invalid connect timeout %d", ms);
	connect_timeout = ms;
	trc("SAP_CMCONNECTTIMEOUT %d", ms);
	return 0;
}

JNIEXPORT jint FN(nativeSAP_1CMSETLOCALADDR)(ARGS, jstring addr, jintArray niRc) {
	char a[64];
	unsigned char tmp[16];
	jint ni = 0;
	jcopy(env, addr, a, sizeof a);
	if (a[0] && inet_pton(AF_INET, a, tmp) != 1 && inet_pton(AF_INET6, a, tmp) != 1)
		ni = -3;
	else
		strcpy(local_addr, a);
	if (niRc)
		(*env)->SetIntArrayRegion(env, niRc, 0, 1, &ni);
	trc("SAP_CMSETLOCALADDR %s rc=%d", a, ni);
	return ni ? err(1, "invalid local address '%s'", a) : 0;
}

JNIEXPORT jint FN(nativeSAP_1CMMAXCONV)(ARGS, jint n) {
	if (n <= 0)
		return err(1, "invalid maximum number of conversations %d", n);
	max_conv = n;
	trc("SAP_CMMAXCONV %d", n);
	return 0;
}

JNIEXPORT jint FN(nativeSAP_1CMSETPING2)(ARGS, jint act, jint reply, jint replyTimeout, jint period, jint writeTimeout) {
	ping[0] = act;
	ping[1] = reply;
	ping[2] = replyTimeout;
	ping[3] = period;
	ping[4] = writeTimeout;
	trc("SAP_CMSETPING active=%d reply=%d reply_timeout=%d period=%d write_timeout=%d", act, reply, replyTimeout,
			period, writeTimeout);
	return 0;
}

JNIEXPORT jint FN(nativeSAP_1CMSETPING)(ARGS, jint act, jint reply, jint period, jint writeTimeout) {
	return Java_com_sap_conn_rfc_driver_CpicDriver_nativeSAP_1CMSETPING2(env, cls, act, reply, ping[2], period,
			writeTimeout);
}

JNIEXPORT jint FN(nativeGetDNSCacheTTL)(ARGS) {
	return dns_ttl;
}

JNIEXPORT jint FN(nativeSetDNSCacheTTL)(ARGS, jint v) {
	if (v < 0)
		return -1;
	dns_ttl = v;
	trc("DNS cache TTL %d", v);
	return 0;
}

JNIEXPORT jint FN(nativeGetDNSNegativeCacheTTL)(ARGS) {
	return dns_neg_ttl;
}

JNIEXPORT jint FN(nativeSetDNSNegativeCacheTTL)(ARGS, jint v) {
	if (v < 0)
		return -1;
	dns_neg_ttl = v;
	trc("DNS negative cache TTL %d", v);
	return 0;
}

JNIEXPORT jint FN(nativeCpicGetVersion)(ARGS, jintArray version) {
	jint v[2] = {1, 0};
	(*env)->SetIntArrayRegion(env, version, 0, 2, v);
	return 0;
}

JNIEXPORT jint FN(nativeCreateUUID)(ARGS, jbyteArray uuid) {
	unsigned char b[16];
	int fd = open("/dev/urandom", O_RDONLY), ok = fd >= 0 && read(fd, b, 16) == 16;
	if (fd >= 0)
		close(fd);
	if (!ok)
		return 1;
	(*env)->SetByteArrayRegion(env, uuid, 0, 16, (jbyte *) b);
	return 0;
}

JNIEXPORT jstring FN(SAP_1CMPERR)(ARGS) {
	return last_err[0] ? (*env)->NewStringUTF(env, last_err) : NULL;
}

/* stands in for SAP GUI (a host that can't be had): answers as a started GUI with an ID made from the input */
JNIEXPORT jobjectArray FN(nativeLaunchSapGui)(ARGS, jstring cmd, jstring guiId, jstring sid, jint sysnr) {
	char g[128], s[16], id[160];
	jobjectArray a = (*env)->NewObjectArray(env, 2, (*env)->FindClass(env, "java/lang/String"), NULL);
	jcopy(env, guiId, g, sizeof g);
	jcopy(env, sid, s, sizeof s);
	snprintf(id, sizeof id, "SAPGUI/%s/%02d/%s", s, (int) sysnr, g);
	trc("SAP GUI %s started", id);
	(*env)->SetObjectArrayElement(env, a, 0, (*env)->NewStringUTF(env, id));
	return a;
}

/* ---- natives: client conversations ---- */

JNIEXPORT jint FN(nativeSAP_1CMINIT3)(ARGS, jbyteArray convId, jstring dest, jstring lu, jstring tp, jstring gwHost,
		jstring gwServ, jstring prot, jint cpicTrace, jint sncMode, jint sncQop, jstring myName, jstring partner,
		jstring lib, jint returnCode) {
	char host[256], serv[64];
	conv_t *c;
	last_err[0] = 0;
	jcopy(env, gwHost, host, sizeof host);
	jcopy(env, gwServ, serv, sizeof serv);
	if (!(c = new_conv()))
		return CM_ERR;
	jcopy(env, tp, c->tp, sizeof c->tp);
	jcopy(env, lu, c->lu, sizeof c->lu);
	jcopy(env, partner, c->partner, sizeof c->partner);
	c->snc = sncMode;
	if ((c->fd = tcp_connect(host, serv)) < 0) {
		drop_conv(c, 0);
		trc("SAP_CMINIT3 %s:%s tp=%s rc=%d", host, serv, c->tp, CM_ERR);
		return CM_ERR;
	}
	(*env)->SetByteArrayRegion(env, convId, 0, 8, (jbyte *) c->id);
	trc("SAP_CMINIT3 conv %s gateway %s:%s tp=%s rc=0", c->id, host, serv, c->tp);
	return 0;
}

JNIEXPORT jint FN(nativeCMSPLN)(ARGS, jbyteArray convId, jstring lu) {
	char id[9];
	conv_t *c;
	getid(env, convId, id);
	if (!(c = find_conv(id)))
		return err(CM_ERR, "CMSPLN: conversation %s not found", id);
	jcopy(env, lu, c->lu, sizeof c->lu);
	trc("CMSPLN conv %s lu=%s", id, c->lu);
	return 0;
}

JNIEXPORT jint FN(nativeCMALLC)(ARGS, jbyteArray convId) {
	char id[9], p[260];
	conv_t *c;
	int rc, n;
	getid(env, convId, id);
	if (!(c = find_conv(id)))
		return err(CM_ERR, "CMALLC: conversation %s not found", id);
	n = snprintf(p, sizeof p, "%s%c%s", c->tp, 0, c->lu) + 1;
	if ((rc = handshake(c->fd, 'C', p, n, NULL)))
		drop_conv(c, 0);
	trc("CMALLC conv %s tp=%s lu=%s rc=%d", id, c->tp, c->lu, rc);
	return rc;
}

JNIEXPORT jint FN(nativeCMSEND)(ARGS, jbyteArray convId, jbyteArray buf, jint n) {
	char id[9];
	conv_t *c;
	getid(env, convId, id);
	if (!(c = find_conv(id)))
		return err(CM_ERR, "CMSEND: conversation %s not found", id);
	if (n < 0 || n > (*env)->GetArrayLength(env, buf))
		return err(CM_ERR, "CMSEND: invalid length %d", n);
	if (c->slen + n > c->scap) {
		int cap = (c->slen + n) * 2;
		unsigned char *b = realloc(c->sbuf, cap);
		if (!b)
			return err(CM_ERR, "CMSEND: out of memory");
		c->sbuf = b;
		c->scap = cap;
	}
	(*env)->GetByteArrayRegion(env, buf, 0, n, (jbyte *) c->sbuf + c->slen);
	c->slen += n;
	trc("CMSEND conv %s len=%d", id, n);
	return 0;
}

JNIEXPORT jint FN(nativeCpic_1coxread)(ARGS, jbyteArray convId, jint wait, jbyteArray buf, jintArray cm) {
	return receive(env, "cpic_coxread", convId, wait, buf, 0x7fffffff, cm);
}

JNIEXPORT jint FN(nativeRflushCMRCV)(ARGS, jbyteArray convId, jbyteArray buf, jint len, jintArray cm) {
	return receive(env, "rflushCMRCV", convId, 0, buf, len, cm);
}

/* X (with text) to the partner; the conversation is then gone */
static int deallocate(JNIEnv *env, const char *fn, jbyteArray convId, const char *text) {
	char id[9];
	conv_t *c;
	int rc = 0;
	getid(env, convId, id);
	if (!(c = find_conv(id)))
		return 0;
	if (text)
		c->slen = 0;
	if (flush_send(c) || send_frame(c->fd, 'X', text, text ? strlen(text) : 0))
		rc = err(CM_DEALLOC, "%s: connection to partner already closed", fn);
	if (c->reg && rc == 0)
		await_x(c);
	else
		drop_conv(c, rc != 0);
	trc("%s conv %s rc=%d", fn, id, rc);
	return rc;
}

JNIEXPORT jint FN(nativeCMDEAL)(ARGS, jbyteArray convId) {
	return deallocate(env, "CMDEAL", convId, NULL);
}

JNIEXPORT jint FN(nativeSAP_1CMCANCEL)(ARGS, jbyteArray convId, jint type) {
	return deallocate(env, "SAP_CMCANCEL", convId, "conversation canceled by partner");
}

JNIEXPORT jint FN(nativeSAP_1CMKEEPALIVE)(ARGS, jbyteArray convId, jint timeout) {
	char id[9];
	conv_t *c;
	int t, len, r;
	unsigned char *b;
	long end;
	getid(env, convId, id);
	if (!(c = find_conv(id)))
		return err(CM_ERR, "SAP_CMKEEPALIVE: conversation %s not found", id);
	if (c->rbuf || c->ptype)
		return 0;
	if (send_frame(c->fd, 'K', NULL, 0))
		return err(CM_ERR, "SAP_CMKEEPALIVE: connection to partner lost");
	end = now_ms() + (timeout > 2000 ? timeout : 2000);
	for (;;) {
		int left = (int) (end - now_ms());
		if ((r = read_frame(c->fd, left > 0 ? left : 0, &t, &b, &len)) == -1)
			return err(CM_ERR, "SAP_CMKEEPALIVE: no answer from partner");
		if (r == 0 && t == 'K') {
			send_frame(c->fd, 'k', NULL, 0);
		} else if (r < 0 || t != 'k') {
			c->ptype = r < 0 ? -2 : t; /* kept for the next receive */
			c->pbuf = r < 0 ? NULL : b;
			c->plen = r < 0 ? 0 : len;
			trc("SAP_CMKEEPALIVE conv %s rc=%d", id, r < 0 ? CM_ERR : 0);
			return r < 0 ? err(CM_ERR, "SAP_CMKEEPALIVE: connection to partner lost") : 0;
		}
		if (r == 0)
			free(b);
		if (r == 0 && t == 'k') {
			trc("SAP_CMKEEPALIVE conv %s rc=0", id);
			return 0;
		}
	}
}

/* ---- natives: SNC (off unless set) ---- */

JNIEXPORT jint FN(nativeSncMode)(ARGS, jbyteArray convId) {
	char id[9];
	conv_t *c;
	getid(env, convId, id);
	return (c = find_conv(id)) && c->snc ? 1 : 0;
}

JNIEXPORT jstring FN(nativeSncPartnerName)(ARGS, jbyteArray convId) {
	char id[9];
	conv_t *c;
	getid(env, convId, id);
	return (c = find_conv(id)) && c->snc && c->partner[0] ? (*env)->NewStringUTF(env, c->partner) : NULL;
}

JNIEXPORT jint FN(nativeSncPartnerAclKey)(ARGS, jbyteArray convId, jbyteArray buf) {
	char id[9];
	conv_t *c;
	int n;
	getid(env, convId, id);
	if (!(c = find_conv(id)) || !c->snc || !c->partner[0])
		return 0;
	n = strlen(c->partner);
	if (n > (*env)->GetArrayLength(env, buf))
		n = (*env)->GetArrayLength(env, buf);
	(*env)->SetByteArrayRegion(env, buf, 0, n, (jbyte *) c->partner);
	return n;
}

/* ---- natives: registered servers ---- */

JNIEXPORT jint FN(nativeSAP_1CMREGTP3)(ARGS, jstring tpName, jstring gwHost, jstring gwServ, jintArray handle,
		jstring myName, jstring lib, jbyte qop, jboolean snc) {
	char tp[128], host[256], serv[64];
	int fd, rc, i;
	reg_t *r = NULL;
	jint h = 0;
	last_err[0] = 0;
	jcopy(env, tpName, tp, sizeof tp);
	jcopy(env, gwHost, host, sizeof host);
	jcopy(env, gwServ, serv, sizeof serv);
	if ((fd = tcp_connect(host, serv)) < 0)
		rc = CM_ERR;
	else if ((rc = handshake(fd, 'R', tp, strlen(tp), NULL)))
		close(fd);
	else {
		pthread_mutex_lock(&mtx);
		for (i = 0; i < nregs && !r; i++)
			if (!regs[i]->used && !regs[i]->reader)
				r = regs[i];
		if (!r) {
			regs = realloc(regs, (nregs + 1) * sizeof *regs);
			r = regs[nregs++] = malloc(sizeof *r);
		}
		memset(r, 0, sizeof *r);
		r->used = 1;
		r->fd = fd;
		r->snc = snc;
		h = r->handle = ++reg_counter;
		pthread_mutex_unlock(&mtx);
		(*env)->SetIntArrayRegion(env, handle, 0, 1, &h);
	}
	trc("SAP_CMREGTP3 %s at %s:%s handle=%d rc=%d", tp, host, serv, h, rc);
	return rc;
}

JNIEXPORT jint FN(nativeSAP_1CMUNREGTP3)(ARGS, jint handle) {
	reg_t *r = find_reg(handle);
	trc("SAP_CMUNREGTP3 handle=%d", handle);
	if (!r)
		return err(CM_ERR, "registration %d not found", handle);
	pthread_mutex_lock(&mtx);
	shutdown(r->fd, SHUT_RDWR);
	if (!r->busy && !r->reader)
		close(r->fd);
	r->used = 0;
	pthread_mutex_unlock(&mtx);
	return 0;
}

JNIEXPORT jint FN(nativeSAP_1CMLISTEN)(ARGS, jint timeout) {
	return wait_reg(0, timeout);
}

JNIEXPORT jint FN(nativeSAP_1CMGETNEXTHDL)(ARGS, jintArray handle) {
	jint h = 0;
	int i;
	pthread_mutex_lock(&mtx);
	for (i = 0; i < nregs && !h; i++)
		if (regs[i]->used && (regs[i]->ready || regs[i]->broken))
			h = regs[i]->handle;
	pthread_mutex_unlock(&mtx);
	if (h)
		(*env)->SetIntArrayRegion(env, handle, 0, 1, &h);
	return h ? 0 : CM_RETRY;
}

JNIEXPORT jint FN(nativeSAP_1CMACCPTP3)(ARGS, jbyteArray convId, jint handle, jint timeout) {
	reg_t *r;
	conv_t *c;
	int rc = wait_reg(handle, timeout);
	if (rc)
		return rc;
	if (!(r = find_reg(handle)) || r->broken)
		return err(CM_ERR, "registration %d: connection to the gateway lost", handle);
	if (!(c = new_conv()))
		return CM_ERR;
	pthread_mutex_lock(&mtx);
	c->fd = r->fd;
	c->reg = handle;
	c->snc = r->snc;
	strcpy(c->tp, r->tp);
	strcpy(c->lu, r->lu);
	r->ready = 0;
	r->busy = 1;
	pthread_mutex_unlock(&mtx);
	(*env)->SetByteArrayRegion(env, convId, 0, 8, (jbyte *) c->id);
	trc("SAP_CMACCPTP3 handle=%d conv %s tp=%s lu=%s", handle, c->id, c->tp, c->lu);
	return 0;
}

JNIEXPORT jint FN(nativeSAP_1CMLISTEN3)(ARGS, jbyteArray convId) {
	char id[9];
	conv_t *c;
	struct pollfd p;
	getid(env, convId, id);
	if (!(c = find_conv(id)))
		return err(CM_ERR, "SAP_CMLISTEN3: conversation %s not found", id);
	p.fd = c->fd;
	p.events = POLLIN;
	return c->rbuf || c->ptype || poll(&p, 1, 0) > 0 ? 0 : CM_RETRY;
}

JNIEXPORT jint FN(nativeSAP_1CMNOREGTP)(ARGS, jstring tpName, jstring gwHost, jstring gwServ, jintArray count) {
	char tp[128], host[256], serv[64];
	int fd, rc;
	jint n = 0;
	last_err[0] = 0;
	jcopy(env, tpName, tp, sizeof tp);
	jcopy(env, gwHost, host, sizeof host);
	jcopy(env, gwServ, serv, sizeof serv);
	if ((fd = tcp_connect(host, serv)) < 0)
		return CM_ERR;
	rc = handshake(fd, 'N', tp, strlen(tp), &n);
	close(fd);
	if (!rc)
		(*env)->SetIntArrayRegion(env, count, 0, 1, &n);
	trc("SAP_CMNOREGTP %s count=%d rc=%d", tp, n, rc);
	return rc;
}
