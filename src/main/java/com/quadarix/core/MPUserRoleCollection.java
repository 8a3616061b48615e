/*
 * Holds the solution's user roles in its own list. The list is copied on the way in and again on
 * every read, so callers cannot change it.
 */
package com.quadarix.core;

import java.util.ArrayList;
import java.util.List;

/**
 * The user roles of the solution.
 */
public class MPUserRoleCollection
{
    private final List<MPUserRole> userRoles;

    MPUserRoleCollection( List<MPUserRole> userRoles )
    {
        this.userRoles = new ArrayList<>( userRoles );
    }

    public List<MPUserRole> getUserRoles()
    {
        return new ArrayList<>( userRoles );
    }
}
