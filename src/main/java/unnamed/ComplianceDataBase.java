package unnamed;

/** The compliance data an event carries. */
public abstract class ComplianceDataBase {
}
