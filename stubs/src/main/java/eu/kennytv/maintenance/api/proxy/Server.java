/*
 * Stand-in for the Maintenance plug-in's proxy API, which no registry serves: a backend server as
 * Maintenance knows it.
 */
package eu.kennytv.maintenance.api.proxy;

public interface Server {

    String getName();
}
