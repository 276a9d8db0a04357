/*
 * Checks that ArnParser turns a GameLift ARN into its region, optional account, resource type and
 * resource id, that toString rebuilds the same text, and that isGameLiftArn rejects strings of any
 * other shape.
 */
package com.amazonaws.gamescale.arn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ArnParserTest {
    private final ArnParser parser = new ArnParser();

    @Test
    void parsesGameLiftArnsWithOrWithoutAccount() {
        GameLiftArn arn = parser.toGameLiftArn("arn:aws:gamelift:us-west-2:123456789012:gamesession/fleet-1/gsess-1");
        // The resource id keeps everything after the type's first slash, so fleet-1/gsess-1 stays
        // whole.
        assertEquals(new GameLiftArn("us-west-2", "123456789012", GameLiftArn.ResourceType.gamesession, "fleet-1/gsess-1"), arn);
        assertEquals("arn:aws:gamelift:us-west-2:123456789012:gamesession/fleet-1/gsess-1", arn.toString());
        // Two adjacent colons give an empty owner account ID, not null.
        assertEquals("", parser.toGameLiftArn("arn:aws:gamelift:eu-central-1::fleet/fleet-1").getOwnerAccountId());
        assertTrue(parser.isGameLiftArn("arn:aws:gamelift:us-east-1::matchmakingconfiguration/cfg"));
    }

    @Test
    void rejectsOtherStrings() {
        assertFalse(parser.isGameLiftArn(""));
        assertFalse(parser.isGameLiftArn("cfg"));
        // Rejected because of an unknown type, a region without hyphens, a 4-digit account and an
        // empty id.
        assertFalse(parser.isGameLiftArn("arn:aws:gamelift:us-west-2::widget/cfg"));
        assertFalse(parser.isGameLiftArn("arn:aws:gamelift:uswest2::fleet/fleet-1"));
        assertFalse(parser.isGameLiftArn("arn:aws:gamelift:us-west-2:1234:fleet/fleet-1"));
        assertFalse(parser.isGameLiftArn("arn:aws:gamelift:us-west-2::fleet/"));
    }
}
