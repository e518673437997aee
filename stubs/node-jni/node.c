/*
 * Stand-in for the embedded node runtime (libnode.so): this host has no Android build of node,
 * so node_start runs this machine's `node` on the given arguments and waits for it to exit.
 * The binary is `node` on PATH, or the one the BELTELIX_NODE setting names.
 */
#include <stdlib.h>
#include <sys/wait.h>
#include <unistd.h>

int node_start(int argc, char **argv) {
    (void)argc;
    const char *binary = getenv("BELTELIX_NODE");
    if (binary == NULL || binary[0] == '\0') binary = "node";
    pid_t pid = fork();
    if (pid < 0) return -1;
    if (pid == 0) {
        execvp(binary, argv);
        _exit(127);
    }
    int status = 0;
    if (waitpid(pid, &status, 0) < 0) return -1;
    return WIFEXITED(status) ? WEXITSTATUS(status) : 128 + WTERMSIG(status);
}
