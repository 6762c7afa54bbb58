/*
 * Keeps a process-wide registry of managers by name, with every method synchronized on the class
 * so lookups and changes do not interleave.
 */
package com.norrelio.adapi.manager;

import java.util.HashMap;

public class ManagerFactory {

    private static final String TAG = "ManagerFactory";

    public static final String AuthenticationManager = "AuthenticationManager";

    private static HashMap<String,IManager> managers = new HashMap<String,IManager>();

    static public synchronized IManager getMananger(String name) {
        return managers.get(name);
    }

    /**
     * The first registration wins: a name already present is rejected, even if null is stored
     * under it.
     */
    static public synchronized boolean registerManager(String name,IManager manager){
        if ( managers.containsKey(name) ){
            return false;
        }
        managers.put(name,manager);
        return true;
    }

    /**
     * Removal checks by reference, so only the instance registered under that name can remove it.
     */
    static public synchronized boolean unregisterManager(String name, IManager manager){
        if ( managers.get(name) != manager){
            return false;
        }
        managers.remove(name);
        return true;
    }
}
