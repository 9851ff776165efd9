/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.belletec.eventAnalyzer.reporter;

class ReporterBase
{
}
