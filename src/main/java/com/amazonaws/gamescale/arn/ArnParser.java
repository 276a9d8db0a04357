/*
 * Parses GameLift ARN strings into GameLiftArn values. One regular expression splits the string
 * into region, an optional twelve-digit account ID, resource type and resource ID. The type is
 * then checked against the ResourceType enum names before it is converted. isGameLiftArn runs the
 * same parsing path and turns its IllegalArgumentException into false.
 */
package com.amazonaws.gamescale.arn;

import com.google.common.collect.ImmutableList;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Parse GameLift resource ARNs
 */
public class ArnParser {

    private static final Logger log = LoggerFactory.getLogger(ArnParser.class);

    /**
     * The region must be two letters, a word and one digit, as in us-west-2; the resource ID takes
     * everything after the first slash, so it may contain further slashes.
     */
    private static final Pattern GAMELIFT_ARN_PATTERN = Pattern.compile("arn:aws:gamelift:([a-z]{2}-[a-z]+-\\d{1}):(\\d{12})?:([a-z]+)\\/(.+)|");
    private static final int REGION_GROUP = 1;
    private static final int ACCOUNT_GROUP = 2;
    private static final int RESOURCE_TYPE_GROUP = 3;
    private static final int RESOURCE_ID_GROUP = 4;

    /**
     * Holds the enum constant names, which are lowercase, so the type text must match them
     * exactly.
     */
    private static final Set<String> VALID_RESOURCE_TYPES = ImmutableList.copyOf(GameLiftArn.ResourceType.values())
            .stream()
            .map(resourceType -> resourceType.name()).collect(Collectors.toSet());

    /*
     * Return true if the specified ARN is a GameLift resource ARN.
     */
    public boolean isGameLiftArn(String arn) {
        try {
            toGameLiftArn(arn);
            return true;
        }
        catch (IllegalArgumentException e) {
            // A rejected ARN is logged at info level and reported as false rather than thrown.
            log.info(e.getMessage());
        }
        return false;
    }

    /*
     * Parse the specified ARN into a GameLiftArn.
     */
    public GameLiftArn toGameLiftArn(String arn) {
        // Passes an empty fallback, so an ARN with no account ID yields an empty owner account.
        return toGameLiftArn(arn, "");
    }

    /*
     * Parse the specified ARN into a GameLiftArn.
     */
    public GameLiftArn toGameLiftArn(String arn, String awsAccountId) {
        Matcher arnMatcher = GAMELIFT_ARN_PATTERN.matcher(arn);
        if (!arnMatcher.matches()) {
            throw new IllegalArgumentException(String.format("\"%s\" is not a valid GameLift ARN.", arn));
        }

        // validate resource type before converting it to a ResourceType
        if (!VALID_RESOURCE_TYPES.contains(arnMatcher.group(RESOURCE_TYPE_GROUP))) {
            throw new IllegalArgumentException(String.format("\"%s\" is not a valid resource type.", arnMatcher.group(RESOURCE_TYPE_GROUP)));
        }

        return new GameLiftArn(
                arnMatcher.group(REGION_GROUP),
                StringUtils.defaultIfBlank(arnMatcher.group(ACCOUNT_GROUP), awsAccountId),
                GameLiftArn.ResourceType.valueOf(arnMatcher.group(RESOURCE_TYPE_GROUP)),
                arnMatcher.group(RESOURCE_ID_GROUP));
    }
}
