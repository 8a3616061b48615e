/*
 * Holds an immutable rule and an icon source, both set once by the package-private constructor and
 * never changed.
 */
package com.quadarix.core;

/**
 * Values to populate a display rule with when it is made.
 */
public class MPDisplayRuleOptions
{
    private final MPImmutableDisplayRule rule;
    final MPDisplayRule.IconSource icon;

    MPDisplayRuleOptions( MPImmutableDisplayRule rule, MPDisplayRule.IconSource icon )
    {
        this.rule = rule;
        this.icon = icon;
    }

    MPImmutableDisplayRule getRule()
    {
        return rule;
    }
}
