/*
 * ExecutorFactory implementation holding a name string fixed at construction.
 */
package app.platform;

import components.ExecutorFactory;

public class NamedComponent implements ExecutorFactory {
    private final String name;
    public NamedComponent(String name){
        this.name = name;
    }
}
