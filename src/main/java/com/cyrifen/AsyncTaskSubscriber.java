/*
 * Declares an empty interface that adds no methods or behaviour.
 */
package com.cyrifen;

public interface AsyncTaskSubscriber {
}
