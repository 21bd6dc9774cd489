/* UdpVpnService's UDP session with the VPN server (port 8090) and its tunnel. */
#include <jni.h>
#include <arpa/inet.h>
#include <poll.h>
#include <stdio.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define MTU 2048

static int sock = -1;
static char auth[256], framed_ip[64], sessid[64];
static volatile int running;

static void copy_string(JNIEnv *env, jstring from, char *to, size_t size) {
	const char *chars = (*env)->GetStringUTFChars(env, from, NULL);
	snprintf(to, size, "%s", chars);
	(*env)->ReleaseStringUTFChars(env, from, chars);
}

/* AUTH, answered in 2 s by "AUTH OK <privateIP> <dns1> <dns2> <sessid> <publicIP>"; returns the socket or -1. */
static int authenticate(const char *host) {
	struct sockaddr_in addr = {.sin_family = AF_INET, .sin_port = htons(8090)};
	int fd = socket(AF_INET, SOCK_DGRAM, 0);
	struct pollfd p = {fd, POLLIN, 0};
	int ok = inet_pton(AF_INET, host, &addr.sin_addr) == 1 && connect(fd, (struct sockaddr *) &addr, sizeof(addr)) == 0
		&& send(fd, "AUTH", 4, 0) == 4 && poll(&p, 1, 2000) == 1;
	ssize_t n = ok ? recv(fd, auth, sizeof(auth) - 1, 0) : -1;
	if (n > 8 && strncmp(auth, "AUTH OK ", 8) == 0) {
		auth[n] = 0;
		return fd;
	}
	close(fd);
	return -1;
}

JNIEXPORT jint JNICALL Java_com_callevel_android_UdpVpnService_getVpnConfig(JNIEnv *env, jobject self, jobjectArray hosts) {
	for (jsize i = 0; i < (*env)->GetArrayLength(env, hosts); i++) {
		char host[256];
		copy_string(env, (*env)->GetObjectArrayElement(env, hosts, i), host, sizeof(host));
		int fd = authenticate(host);
		if (fd >= 0)
			return sock = fd;
	}
	return -1;
}

JNIEXPORT jstring JNICALL Java_com_callevel_android_UdpVpnService_getAuthResp(JNIEnv *env, jobject self) {
	char resp[sizeof(auth) + 16];
	snprintf(resp, sizeof(resp), "%s %d", auth, sock);
	return (*env)->NewStringUTF(env, resp);
}

JNIEXPORT void JNICALL Java_com_callevel_android_UdpVpnService_setFramedIpAddress(JNIEnv *env, jobject self, jstring ip) {
	copy_string(env, ip, framed_ip, sizeof(framed_ip));
}

JNIEXPORT void JNICALL Java_com_callevel_android_UdpVpnService_setSessid(JNIEnv *env, jobject self, jstring id) {
	copy_string(env, id, sessid, sizeof(sessid));
}

JNIEXPORT jint JNICALL Java_com_callevel_android_UdpVpnService_startTun(JNIEnv *env, jobject self, jint tun) {
	char out[MTU + sizeof(sessid) + 1], in[sizeof(out)];
	size_t head = snprintf(out, sizeof(out), "%s ", sessid);
	int fd = sock;
	for (running = 1; running;) {
		struct pollfd p[2] = {{tun, POLLIN, 0}, {fd, POLLIN, 0}};
		if (poll(p, 2, 200) <= 0)
			continue;
		ssize_t n = p[0].revents ? read(tun, out + head, MTU) : 0;
		if (n > 0)
			send(fd, out, head + n, 0);
		n = p[1].revents ? recv(fd, in, sizeof(in), 0) : 0;
		if (n > (ssize_t) head && memcmp(in, out, head) == 0)
			write(tun, in + head, n - head);
	}
	close(fd);
	return 0;
}

JNIEXPORT void JNICALL Java_com_callevel_android_UdpVpnService_stopTun(JNIEnv *env, jobject self) {
	if (sock < 0)
		return;
	char bye[sizeof(sessid) + sizeof(framed_ip) + 8];
	send(sock, bye, snprintf(bye, sizeof(bye), "BYE %s %s", sessid, framed_ip), 0);
	if (running)
		running = 0; /* the tunnel loop closes the socket */
	else
		close(sock);
	sock = -1;
}
