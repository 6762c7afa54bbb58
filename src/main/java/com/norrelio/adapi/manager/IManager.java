package com.norrelio.adapi.manager;

/**
 * A manager that ManagerFactory registers under a name.
 */
public interface IManager {
}
