/*
 * Guice module whose only binding is the ObjectMapper injected into the dispatchers and the HTTP
 * handler; @Singleton gives them all one shared instance.
 */
package com.amazon.gamelift.guice;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;

import javax.inject.Singleton;

/**
 * Binds what the server's classes share. The other classes are built by their constructors.
 */
public class GameLiftHttpHandlerModule extends AbstractModule {

    /**
     * The one mapper of the client API's JSON: PascalCase names, nulls left out, unknown fields
     * ignored.
     */
    @Provides
    @Singleton
    ObjectMapper provideObjectMapper() {
        // UPPER_CAMEL_CASE maps gameSessionId to GameSessionId in both directions, unless a field
        // names its own key; NON_NULL drops unset fields from answers.
        return new ObjectMapper()
                .setPropertyNamingStrategy(PropertyNamingStrategies.UPPER_CAMEL_CASE)
                .setDefaultPropertyInclusion(JsonInclude.Include.NON_NULL)
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }
}
