package com.cyrifen.services.response;

/**
 * The answer to a countdown delete; nothing reads its content.
 */
public class OperationResult {
}
