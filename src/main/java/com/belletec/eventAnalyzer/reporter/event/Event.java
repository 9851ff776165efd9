/*
 * Declares an empty interface that the builtin event classes implement. It defines no methods.
 */
package com.belletec.eventAnalyzer.reporter.event;

public interface Event
{
}
