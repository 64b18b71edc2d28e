package com.velrerix.insight.command;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonTypeInfo;

/**
 * Marker interface for commands. Commands are sent in a serialized fashion to be processed by something
 * on the other side. Implementations of this interface represent the underlying commands that will be executed.
 * <p>
 * Implementations are mapped to {@link Processor} instances via each {@link Processor}'s
 * {@link Processor#canProcess(Command)} method.
 */
@JsonTypeInfo(use=JsonTypeInfo.Id.NAME, include=JsonTypeInfo.As.WRAPPER_OBJECT)
public interface Command extends Serializable {
    /**
     * Each implementation names its type; JSON form wraps the object with its type name so it can
     * be rebuilt on receipt.
     */
    CommandType getCommandType();
}
