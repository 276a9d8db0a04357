/*
 * Tracks game server processes by process id, from first connection through readiness to being
 * reserved for a game session. onClientConnect registers a process. onReportHealth and
 * onProcessReady then update it, and both expect that registration first: the former throws for an
 * unknown id and the latter only logs and returns. reserveHostProcess hands out a process that is
 * healthy, ready and unreserved, and records the game session id on it. removeReservation clears
 * that id again, and an empty reserved id is what marks a process as free.
 */
package com.amazon.gamelift.managers;

import com.amazon.gamelift.SDKInvokerImpl;
import com.amazon.gamelift.pojos.HostProcess;
import com.amazonaws.services.gamelift.model.FleetCapacityExceededException;
import com.google.common.annotations.VisibleForTesting;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Singleton;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class HostProcessManager {

    private static final Logger log = LoggerFactory.getLogger(HostProcessManager.class);

    // HostProcessID -> HostProcess map
    private final Map<String, HostProcess> hostProcesses;

    public HostProcessManager() {
        hostProcesses = new ConcurrentHashMap<>();
    }

    public void onClientConnect(String pid, SDKInvokerImpl sdkInvoker) {
        // putIfAbsent keeps the existing entry on a repeat connect with the same id, so its
        // health, port and reservation survive and the new invoker is discarded.
        hostProcesses.putIfAbsent(pid, new HostProcess(pid, sdkInvoker));
    }

    public void onReportHealth(String pid, boolean reportedHealth) {
        HostProcess hostProcess = hostProcesses.get(pid);
        // An unknown id throws here, unlike onProcessReady, which only logs.
        if (hostProcess == null) {
            String message = String.format("No process with pID: %s exists! Unable to report health.", pid);
            log.error(message);
            throw new RuntimeException(message);
        }

        // Only writes and logs when the reported value differs, so steady reports cause no log
        // noise.
        if (hostProcess.isHealthy() != reportedHealth) {
            log.info("Process (pID: {}) health changed from {} to {}!",
                    pid,
                    hostProcess.isHealthy(),
                    reportedHealth);
            hostProcess.setHealthy(reportedHealth);
        }
    }

    public void onProcessReady(String pid, int port) {
        HostProcess hostProcess = hostProcesses.get(pid);
        if (hostProcess == null) {
            // The exception is built only to be logged; it is never thrown, so the caller gets no
            // signal that the process was unknown.
            RuntimeException e = new RuntimeException(
                    String.format("ProcessReady did not find a process with pID: %s! Was InitSDK() invoked?", pid));
            log.error(e.toString());
            return;
        }

        // A repeat call only warns and then continues, so it resets the port and health and also
        // drops any current reservation.
        if (hostProcess.isProcessReadyInvoked()) {
            log.warn("Process state already exists for process with pID: {}! Is ProcessReady(...) invoked more than once?", pid);
        }
        hostProcess.setPort(port);
        hostProcess.setHealthy(true);
        // The empty string is the "free" marker that reserveHostProcess tests with isEmpty.
        hostProcess.setReservedGameSessionId("");
        hostProcess.setProcessReadyInvoked(true);
        log.info("Registered new process {}, {}, {}", hostProcess.isHealthy(), hostProcess.isProcessReadyInvoked(), hostProcess.getReservedGameSessionId());
    }

    void removeProcess(String pid) {
        hostProcesses.remove(pid);
    }

    /**
     * Synchronized so the find-then-set below is atomic between callers and two game sessions
     * cannot claim the same process. Map iteration order is unspecified, so any eligible process
     * may be chosen. With none eligible, FleetCapacityExceededException is thrown and nothing
     * changes.
     */
    synchronized HostProcess reserveHostProcess(String gameSessionId) {
        Map.Entry<String, HostProcess> hostProcessEntry = this.hostProcesses
                .entrySet()
                .stream()
                .filter(entry -> entry.getValue().isHealthy()
                        && entry.getValue().isProcessReadyInvoked() && StringUtils.isEmpty(entry.getValue().getReservedGameSessionId()))
                .findFirst()
                .orElseThrow(() -> new FleetCapacityExceededException("No available process."));

        hostProcessEntry.getValue().setReservedGameSessionId(gameSessionId);
        log.info("Reserved process: {} for gameSession: {}", hostProcessEntry.getKey(), gameSessionId);
        return hostProcessEntry.getValue();
    }

    /**
     * Clears only the first process whose reserved id equals the given one; a missing match is
     * logged as a warning, not thrown.
     */
    void removeReservation(String gameSessionId) {
        Optional<Map.Entry<String, HostProcess>> hostProcessEntry = this.hostProcesses
                                                                        .entrySet()
                                                                        .stream()
                                                                        .filter(entry -> entry.getValue()
                                                                                              .getReservedGameSessionId()
                                                                                              .equals(gameSessionId))
                                                                        .findFirst();

        if (hostProcessEntry.isPresent()) {
            hostProcessEntry.get().getValue().setReservedGameSessionId("");
            log.info("Removed reservation {} on process with id: {}", gameSessionId, hostProcessEntry.get().getKey());
        } else {
            log.warn("No host process found that is currently reserved for game session: {}", gameSessionId);
        }
    }

    /**
     * An unknown pid yields the same empty string as an unreserved process, so callers cannot tell
     * the two apart.
     */
    String getGameSessionIdByPid(String pid) {
        if (this.hostProcesses.containsKey(pid)) {
            return this.hostProcesses.get(pid).getReservedGameSessionId();
        }
        return "";
    }

    /**
     * Returns the live map, not a copy.
     */
    @VisibleForTesting
    Map<String, HostProcess> getHostProcesses() {
        return this.hostProcesses;
    }
}
