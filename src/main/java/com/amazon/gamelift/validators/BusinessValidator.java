/*
 * Contract for checking a request object; the implementations shown report a violation by
 * throwing.
 */
package com.amazon.gamelift.validators;

public interface BusinessValidator<T> {

    void validate(T object);
}
