package com.syrobex.common.utilities.lib;

import com.google.common.base.Preconditions;

public enum ProtocolName {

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

    PacsIntegrationReadingPackage("PacsIntegrationReadingPackage"),

    PacsIntegrationReadingPackageQuery("PacsIntegrationReadingPackageQuery"),

    ImagingWorkflow("ImagingWorkflow"),

    Messaging("Messaging"),

    MessageBusManagement("MessageBusManagement"),

    PatientAccessQuery("PatientAccessQuery"),

    PatientAccessUpdate("PatientAccessUpdate"),

    PushDown("PushDown"),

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

    BlackboardProtocol("BlackboardProtocol"),

    BlackboardVerification("BlackboardVerification"),

    TechWorksheetsQuery("TechWorksheetsQuery"),

    TechWorksheetsUpdate("TechWorksheetsUpdate"),

    TechWorksheetsTemplateQuery("TechWorksheetsTemplateQuery"),

    TechWorksheetsTemplateUpdate("TechWorksheetsTemplateUpdate"),

    TrafficControlRequestManagement("TrafficControlRequestManagement"),

    TrafficControlWorkflow("TrafficControlWorkflow"),

    WorkflowCleanup("WorkflowCleanup");

    private final String mName;

    private ProtocolName(final String name) {
        Preconditions.checkState(name().equals(name), "%s does not match enumerated name %s", name, name());
        mName = name;
    }

    public Protocol annotation() {
        return new ProtocolImpl(this);
    }

    public String getName() {
        return mName;
    }
}
