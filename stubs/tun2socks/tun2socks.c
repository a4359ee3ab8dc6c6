/* Stand-in for libtun2socks.so, the tun2socks program Tun2SocksProcess runs from the app's native
 * library directory. It listens on --sock-path, takes the tun descriptor passed alongside one byte,
 * connects to --socks-server-addr (host:port, IPv4) and relays bytes between the two as they are
 * (no packet parsing, no SOCKS handshake), then runs until it is stopped. Built by the pom with gcc.
 */
#include <arpa/inet.h>
#include <poll.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/un.h>
#include <unistd.h>

static const char *arg(int argc, char **argv, const char *name) {
    for (int i = 1; i + 1 < argc; i++)
        if (!strcmp(argv[i], name))
            return argv[i + 1];
    return NULL;
}

static int receive_fd(const char *path) {
    struct sockaddr_un un = {.sun_family = AF_UNIX};
    strncpy(un.sun_path, path, sizeof un.sun_path - 1);
    unlink(path);
    int listener = socket(AF_UNIX, SOCK_STREAM, 0);
    if (bind(listener, (struct sockaddr *)&un, sizeof un) || listen(listener, 1))
        return -1;
    for (;;) {
        int client = accept(listener, NULL, NULL);
        if (client < 0)
            return -1;
        char byte, control[CMSG_SPACE(sizeof(int))];
        struct iovec iov = {&byte, 1};
        struct msghdr msg = {.msg_iov = &iov, .msg_iovlen = 1,
                             .msg_control = control, .msg_controllen = sizeof control};
        ssize_t n = recvmsg(client, &msg, 0);
        struct cmsghdr *cm = n > 0 ? CMSG_FIRSTHDR(&msg) : NULL;
        close(client);
        if (cm && cm->cmsg_level == SOL_SOCKET && cm->cmsg_type == SCM_RIGHTS) {
            int fd;
            memcpy(&fd, CMSG_DATA(cm), sizeof fd);
            close(listener);
            return fd;
        }
    }
}

static int connect_to(const char *addr) {
    const char *colon = strrchr(addr, ':');
    if (!colon)
        return -1;
    char host[64];
    snprintf(host, sizeof host, "%.*s", (int)(colon - addr), addr);
    struct sockaddr_in in = {.sin_family = AF_INET, .sin_port = htons(atoi(colon + 1))};
    int s = socket(AF_INET, SOCK_STREAM, 0);
    if (inet_pton(AF_INET, host, &in.sin_addr) != 1 || connect(s, (struct sockaddr *)&in, sizeof in)) {
        close(s);
        return -1;
    }
    return s;
}

static void relay(int a, int b) {
    struct pollfd fds[2] = {{a, POLLIN, 0}, {b, POLLIN, 0}};
    char buf[8192];
    for (;;) {
        if (poll(fds, 2, -1) < 0)
            return;
        for (int i = 0; i < 2; i++) {
            if (!fds[i].revents)
                continue;
            ssize_t n = read(fds[i].fd, buf, sizeof buf);
            if (n <= 0 || write(fds[1 - i].fd, buf, n) != n)
                return;
        }
    }
}

int main(int argc, char **argv) {
    const char *path = arg(argc, argv, "--sock-path");
    const char *socks = arg(argc, argv, "--socks-server-addr");
    int tun = path && socks ? receive_fd(path) : -1;
    int upstream = tun >= 0 ? connect_to(socks) : -1;
    if (upstream >= 0)
        relay(tun, upstream);
    for (;;)
        pause();
}
