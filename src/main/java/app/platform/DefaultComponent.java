/*
 * Empty class that implements LoggerFactory and declares no members of its own.
 */
package app.platform;

import components.LoggerFactory;

public class DefaultComponent implements LoggerFactory {
}
