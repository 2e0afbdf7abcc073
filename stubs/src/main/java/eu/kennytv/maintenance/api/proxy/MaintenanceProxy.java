/*
 * Stand-in for the Maintenance plug-in's proxy API, which no registry serves: maintenance per
 * backend server.
 */
package eu.kennytv.maintenance.api.proxy;

import eu.kennytv.maintenance.api.Maintenance;

public interface MaintenanceProxy extends Maintenance {

    /** Returns null for a server the proxy does not have. */
    Server getServer(String name);

    boolean isMaintenance(Server server);
}
