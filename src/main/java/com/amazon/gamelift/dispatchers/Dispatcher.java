/*
 * Each operation's dispatcher extends this class with its input class and validator. The handler
 * calls enact with the request body, which parses the input, validates it, runs it and writes the
 * answer, in that order.
 */
package com.amazon.gamelift.dispatchers;

import com.amazon.gamelift.validators.BusinessValidator;
import com.amazonaws.services.gamelift.model.InternalServiceException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;

/**
 * Runs one client API operation: reads its JSON input, validates it, runs it through the managers
 * and answers its JSON output. Validators and managers reject by throwing.
 */
public abstract class Dispatcher<T> {
    private final ObjectMapper jsonObjectMapper;
    /**
     * Kept because T is erased at runtime, and Jackson needs the class to parse into.
     */
    private final Class<T> inputType;
    private final BusinessValidator<T> validator;

    protected Dispatcher(ObjectMapper jsonObjectMapper, Class<T> inputType, BusinessValidator<T> validator) {
        this.jsonObjectMapper = jsonObjectMapper;
        this.inputType = inputType;
        this.validator = validator;
    }

    public String enact(String input) throws IOException {
        return enact(jsonObjectMapper.readValue(input, inputType));
    }

    protected String enact(T input) {
        // Validation comes before run, so a rejected input never reaches the managers.
        validator.validate(input);
        try {
            return jsonObjectMapper.writeValueAsString(run(input));
        } catch (JsonProcessingException e) {
            // An answer that cannot be written becomes an InternalServiceException, which the
            // handler answers with 500.
            throw new InternalServiceException(e.getMessage());
        }
    }

    /**
     * Runs the validated input. The answer's one key names what it holds, e.g. "GameSession".
     */
    protected abstract Map<String, Object> run(T input);
}
