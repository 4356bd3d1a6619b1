// Stand-in for the crash-report SDK's reporting kit (com.reporting.kit.ReportingKit), which no
// registry serves: the kit object the app hands to KitRegistry.start; it has no members of its own.
package com.reporting.kit;

public class ReportingKit {
}
