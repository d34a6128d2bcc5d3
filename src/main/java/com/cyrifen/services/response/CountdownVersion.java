package com.cyrifen.services.response;

/**
 * One entry of a CountdownVersionResult; nothing reads its content.
 */
public class CountdownVersion {
}
