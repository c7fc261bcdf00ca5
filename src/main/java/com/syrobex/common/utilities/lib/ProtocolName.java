/*
 * Lists client/server protocol names, each constant carrying a string identical to its own
 * identifier. The constructor enforces that match while the enum initializes, so getName always
 * equals name(). annotation wraps a constant in a new ProtocolImpl on each call, and getName
 * returns the stored string.
 */
package com.syrobex.common.utilities.lib;

import com.google.common.base.Preconditions;

/**
 * Names of client/server interface protocols (such as DicomBringOnlineAdhoc).
 * 
 * <p/>Each constant's name must match the name it is constructed with.
 * 
 * <p/>You should use {@link ProtocolName#annotation} to get an instance of the {@link Protocol} which this enumeration
 * value requires.
 * 
 */
public enum ProtocolName {

// CHECKSTYLE_OFF: LineLength
// CHECKSTYLE_OFF: StaticVariableName

    // Constants

    AlphaLocationQuery("AlphaLocationQuery"),
    AlphaLocationUpdate("AlphaLocationUpdate"),
    AnalyticsUpdate("AnalyticsUpdate"),
    ApplicationDiagnostics("ApplicationDiagnostics"),
    ApplicationVerification("ApplicationVerification"),
    ArchitectureManagement("ArchitectureManagement"),
    AuxiliaryMaterialQuery("AuxiliaryMaterialQuery"),
    AuxiliaryMaterialUpdate("AuxiliaryMaterialUpdate"),
    Configuration("Configuration"),
    DebugWorkflow("DebugWorkflow"),
    DicomObject("DicomObject"),
    DicomRetrievalAdhoc("DicomRetrievalAdhoc"),
    DicomBringOnlineAdhoc("DicomBringOnlineAdhoc"),
    DicomQueryAdhocOperation("DicomQueryAdhocOperation"),
    DicomQueryByMrnAdhoc("DicomQueryByMrnAdhoc"),
    DicomQueryByPatientAdhoc("DicomQueryByPatientAdhoc"),
    DicomRetrievalAdhocOperation("DicomRetrievalAdhocOperation"),
    DicomQueryRetrievalAdhocMonitor("DicomQueryRetrievalAdhocMonitor"),
    DirectoryReplication("DirectoryReplication"),
    EvidenceCorrection("EvidenceCorrection"),
    EvidenceCorrectionRetrieval("EvidenceCorrectionRetrieval"),
    EvidenceOwnership("EvidenceOwnership"),
    EvidenceRetrieval("EvidenceRetrieval"),
    EvidenceStorage("EvidenceStorage"),
    ExamAccessQuery("ExamAccessQuery"),
    ExamAccessUpdate("ExamAccessUpdate"),
    ExternalDocumentsApplication("ExternalDocumentsApplication"),
    FeatureManagement("FeatureManagement"),
    PacsIntegrationDataMigration("PacsIntegrationDataMigration"),
    PacsIntegrationImageFlow("PacsIntegrationImageFlow"),
    PacsIntegrationOrchestration("PacsIntegrationOrchestration"),
    PacsIntegrationReadingPackage("PacsIntegrationReadingPackage"),
    PacsIntegrationReadingPackageQuery("PacsIntegrationReadingPackageQuery"),
    /**
     * Constants are not kept in alphabetical order here (the PacsIntegration entries precede
     * ImagingWorkflow), so values() and ordinal() follow declaration order, and inserting a
     * constant shifts the ordinals of every constant after it.
     */
    ImagingWorkflow("ImagingWorkflow"),
    Messaging("Messaging"),
    MessageBusManagement("MessageBusManagement"),
    PatientAccessQuery("PatientAccessQuery"),
    PatientAccessUpdate("PatientAccessUpdate"),
    PushDown("PushDown"),
    PiwaMoveToSite("PiwaMoveToSite"),
    PwaWorkflowManagement("PwaWorkflowManagement"),
    PwaOrderTriggeredWorkflow("PwaOrderTriggeredWorkflow"),
    PwaSmartWorkflow("PwaSmartWorkflow"),
    PwaDataMigration("PwaDataMigration"),
    PwaDataMigrationStepDecomposition("PwaDataMigrationStepDecomposition"),
    PwaPushUp("PwaPushUp"),
    ReportingAssignment("ReportingAssignment"),
    ReportingDataMigration("ReportingDataMigration"),
    ReportingProxyUpdateSender("ReportingProxyUpdateSender"),
    ReportingReconciliation("ReportingReconciliation"),
    ReportingWorkflow("ReportingWorkflow"),
    ReportingWorkflowManagement("ReportingWorkflowManagement"),
    ReportingWorkflowStatus("ReportingWorkflowStatus"),
    ReportingProxyNetworkSplitControl("ReportingProxyNetworkSplitControl"),
    ReportAccessQuery("ReportAccessQuery"),
    ReportAccessUpdate("ReportAccessUpdate"),
    ReportReview("ReportReview"),
    RuntimeState("RuntimeState"),
    RuntimeControl("RuntimeControl"),
    ScannedDocumentsApplication("ScannedDocumentsApplication"),
    ScannedDocumentsUpdate("ScannedDocumentsUpdate"),
    ScannedDocumentsUpload("ScannedDocumentsUpload"),
    SigningWorkflow("SigningWorkflow"),
    NotesQuery("NotesQuery"),
    NotesUpdate("NotesUpdate"),
    IdentifierLinking("IdentifierLinking"),
    /**
     * The string passed to each constant must be spelled exactly as the constant itself, including
     * case, or the class fails to initialize.
     */
    BlackboardProtocol("BlackboardProtocol"),
    BlackboardVerification("BlackboardVerification"),
    TechWorksheetsQuery("TechWorksheetsQuery"),
    TechWorksheetsUpdate("TechWorksheetsUpdate"),
    TechWorksheetsTemplateQuery("TechWorksheetsTemplateQuery"),
    TechWorksheetsTemplateUpdate("TechWorksheetsTemplateUpdate"),
    TrafficControlRequestManagement("TrafficControlRequestManagement"),
    TrafficControlWorkflow("TrafficControlWorkflow"),
    WorkflowCleanup("WorkflowCleanup");

// CHECKSTYLE_ON: StaticVariableName
// CHECKSTYLE_ON: LineLength

    // Constructors

    ProtocolName(String name) {
        // A mismatch throws IllegalStateException inside enum initialization, so the class fails
        // to load and no constant can be used; for example Foo("Bar") reports "Bar does not match
        // enumerated name Foo".
        Preconditions.checkState(name().equals(name),
                "%s does not match enumerated name %s", name, name());
        // Stored only after the check passes, so the field always holds the same text as name().
        mName = name;
    }

    // Public Methods

    /**
     * Get an instance of the {@link Protocol} which this enumeration value requires.
     * 
     * @return The annotation
     */
    public Protocol annotation() {
        // Each call builds a fresh ProtocolImpl around this constant rather than returning a
        // shared instance.
        return new ProtocolImpl(this);
    }

    /**
     * @return The name of this protocol
     */
    public String getName() {
        // Equal to name() for every constant, as the constructor checks.
        return mName;
    }

    // Member variables

    private final String mName;

}
