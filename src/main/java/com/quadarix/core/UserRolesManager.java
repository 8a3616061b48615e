/*
 * Holds one process-wide list of applied user roles behind synchronized accessors that copy it.
 */
package com.quadarix.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the user roles an app has applied; the locations loaded next are those these roles may
 * see.
 */
final class UserRolesManager
{
    private static final UserRolesManager instance = new UserRolesManager();

    /**
     * Null means no roles were applied, which differs from an applied empty list.
     */
    private List<MPUserRole> userRoles;

    private UserRolesManager()
    {
    }

    static UserRolesManager getInstance()
    {
        return instance;
    }

    /**
     * @return a copy of the applied roles, or null when none were applied
     */
    synchronized List<MPUserRole> getUserRoles()
    {
        return userRoles != null ? new ArrayList<>( userRoles ) : null;
    }

    synchronized void setUserRoles( List<MPUserRole> userRoles )
    {
        // Copying on both set and get keeps the callers' lists and the held list apart.
        this.userRoles = userRoles != null ? new ArrayList<>( userRoles ) : null;
    }
}
