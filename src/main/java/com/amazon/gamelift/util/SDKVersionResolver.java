/*
 * Reads the sdkVersion URL parameter from a socket.io client's handshake and answers feature
 * questions from it. Each is...Supported method resolves the version again and reports the feature
 * as supported unless the version string is in that feature's exclusion set. Matching is exact
 * string equality, so any version not listed, including new releases or unexpected formats, counts
 * as supported.
 */
package com.amazon.gamelift.util;

import com.corundumstudio.socketio.SocketIOClient;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SDKVersionResolver {
    private static final Logger log = LoggerFactory.getLogger(SDKVersionResolver.class);
    // Version assumed when the client does not report an sdkVersion param.
    private static final String UNKNOWN_SDK_VERSION = "2.x.x";

    // SDK versions that do not send their IP and port.
    private final Set<String> sdkVersionsWithoutIpPortSupport = ImmutableSet.of(
            UNKNOWN_SDK_VERSION,
            "3.1.5"
    );

    // SDK versions that do not support response data.
    private final Set<String> sdkVersionsWithoutDataSupport = ImmutableSet.of(
            UNKNOWN_SDK_VERSION,
            "3.1.5",
            "3.1.6"
    );
    // SDK versions that do not support termination deadlines.
    private final Set<String> sdkVersionsWithoutTerminationDeadlineSupport = ImmutableSet.of(
            UNKNOWN_SDK_VERSION,
            "3.1.5",
            "3.1.6",
            "3.1.7"
    );

    /**
     * These are the versions excluded from TLS connection support, the same list as the
     * termination deadline set.
     */
    private final Set<String> sdkVersionsWithoutTLSConnectionSupport = ImmutableSet.of(
            UNKNOWN_SDK_VERSION,
            "3.1.5",
            "3.1.6",
            "3.1.7"
    );

    /**
     * These are the versions excluded from FlexMatch backfill support; this set adds 3.1.8 to the
     * TLS list.
     */
    private final Set<String> sdkVersionsWithoutFlexMatchBackfillSupport = ImmutableSet.of(
            UNKNOWN_SDK_VERSION,
            "3.1.5",
            "3.1.6",
            "3.1.7",
            "3.1.8"
    );

    // SDK versions that expect a plain boolean ack instead of the modeled response.
    private final Set<String> sdkVersionsWithoutModeledAck = ImmutableSet.of(
            UNKNOWN_SDK_VERSION,
            "3.0.0",
            "3.0.1",
            "3.0.6",
            "3.0.7",
            "3.1.0",
            "3.1.1",
            "3.1.2",
            "3.1.3",
            "3.1.4",
            "3.1.5",
            "3.1.6",
            "3.1.7",
            "3.1.8",
            "3.2.0",
            "3.2.1",
            "3.2.2"
    );

    /**
     * A blank or missing parameter falls back to UNKNOWN_SDK_VERSION, which is in every exclusion
     * set, so such a client is treated as supporting none of the features. Each call logs at info
     * level, and every is...Supported check calls this once.
     */
    public String resolveSdkVersion(SocketIOClient client) {
        final String sdkVersion = client.getHandshakeData()
                .getSingleUrlParam("sdkVersion");
        if (StringUtils.isNotBlank(sdkVersion)) {
            log.info("Resolved {} for client {}", sdkVersion, client.getRemoteAddress());
            return sdkVersion;
        }
        log.info("Did not find SDK version for in client {}. Defaulting to {}.", client.getRemoteAddress(),
                UNKNOWN_SDK_VERSION);
        return UNKNOWN_SDK_VERSION;
    }

    /**
     * Example: a client reporting 3.1.7 is in neither this set nor the data set, so IP/port and
     * data are supported. It is in the termination deadline, TLS, backfill and modeled-ack sets,
     * so those four checks return false.
     */
    public Boolean isIpPortSupported(SocketIOClient client) {
        return !sdkVersionsWithoutIpPortSupport.contains(resolveSdkVersion(client));
    }

    public Boolean isDataSupported(SocketIOClient client) {
        return !sdkVersionsWithoutDataSupport.contains(resolveSdkVersion(client));
    }

    public Boolean isTerminationDeadlineSupported(SocketIOClient client) {
        return !sdkVersionsWithoutTerminationDeadlineSupport.contains(resolveSdkVersion(client));
    }

    public Boolean isTLSConnectionSupported(SocketIOClient client) {
        return !sdkVersionsWithoutTLSConnectionSupport.contains(resolveSdkVersion(client));
    }

    public Boolean isFlexMatchBackfillSupported(SocketIOClient client) {
        return !sdkVersionsWithoutFlexMatchBackfillSupport.contains(resolveSdkVersion(client));
    }

    public Boolean isModeledAckSupported(SocketIOClient client) {
        return !sdkVersionsWithoutModeledAck.contains(resolveSdkVersion(client));
    }
}
