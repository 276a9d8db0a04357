package com.amazonaws.gamescale.arn;

import java.beans.ConstructorProperties;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

/**
 * Equality covers all four fields, so a null and an empty ownerAccountId differ even though both
 * print alike.
 */
@Getter
@EqualsAndHashCode
public class GameLiftArn {

    static final String GAMELIFT_ARN_FORMAT = "arn:aws:gamelift:%s:%s:%s/%s";

    /*
     * Region
     */
    private final String region;

    /*
     * Owner's AWS account ID, can be blank
     */
    private final String ownerAccountId;

    /*
     * Resource type
     *
     * ResourceType must be a valid ResourceType or the ArnParser.toGameLiftArn() will reject.
     * THIS ONLY APPLIES WHEN TRYING TO PARSE A STRING INTO A GAMELIFT ARN
     */
    private final ResourceType resourceType;

    /*
     * Resource ID
     */
    private final String resourceId;

    /**
     * No validation here; built values skip the parser's checks.
     */
    @Builder
    @ConstructorProperties({"region", "ownerAccountId", "resourceType", "resourceId"})
    public GameLiftArn(String region, String ownerAccountId, ResourceType resourceType, String resourceId) {
        this.region = region;
        this.ownerAccountId = ownerAccountId;
        this.resourceType = resourceType;
        this.resourceId = resourceId;
    }

    /**
     * A null ownerAccountId prints as an empty segment, which the parser accepts. Enum names are
     * lowercase, so the output parses back. A null resourceType throws here.
     */
    @Override
    public String toString() {
        return String.format(GAMELIFT_ARN_FORMAT, region, StringUtils.defaultString(ownerAccountId), resourceType.toString(), resourceId);
    }

    /*
     * GameLift resource types
     */
    public enum ResourceType {
        alias, build, stage, fleet, gamesession, matchmakingconfiguration, gamesessionqueue
    }
}
