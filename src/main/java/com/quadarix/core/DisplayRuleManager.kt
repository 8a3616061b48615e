package com.quadarix.core

/**
 * The name QuadaRixInternal gives the display rules' holder.
 */
typealias DisplayRuleManager = DisplayRuleResolver
