package com.calvodex.sdpod.v3api.handler;

/**
 * An API handler that serves the records of an entity.
 */
public interface EntityHandler extends APIHandler {
}
