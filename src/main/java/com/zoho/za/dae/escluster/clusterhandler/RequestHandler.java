package com.zoho.za.dae.escluster.clusterhandler;

/**
 * The actions asked of a node of the search-engine cluster.
 */
public class RequestHandler {

    public enum Action {
        /** Stop the node's service and start it again. */
        RESTART
    }
}
