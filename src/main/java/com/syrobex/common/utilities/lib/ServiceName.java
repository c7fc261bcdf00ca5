/*
 * Enumerates the known services, each carrying a string name, and builds service-at-application
 * pairs and Service annotation instances from them.
 */
package com.syrobex.common.utilities.lib;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.UUID;

public enum ServiceName {

	AlphaLocationService("AlphaLocationService"),
	AlphaService("AlphaService"),
	AnalyticsService("AnalyticsService"),
	ApplicationDiagnosticsService("ApplicationDiagnosticsService"),
	BlackboardService("BlackboardService"),
	DatabaseManagementService("DatabaseManagementService"),
	DicomObjectService("DicomObjectService"),
	DirectoryService("DirectoryService"),
	DirectoryRestService("DirectoryRestService"),
	EorService("EorService"),
	ExamAccessService("ExamAccessService"),
	ExternalDocumentsService("ExternalDocumentsService"),
	ImagingWorkflowService("ImagingWorkflowService"),
	IoManagerService("IoManagerService"),
	MessageBusManagementService("MessageBusManagementService"),
	MessageBusReportingService("MessageBusReportingService"),
	MessagingService("MessagingService"),
	MultiMasterVerificationService("MultiMasterVerificationService"),
	NotesService("NotesService"),
	PacsIntegrationService("PacsIntegrationService"),
	PacsIntegrationRestService("PacsIntegrationRestService"),
	PatientAccessService("PatientAccessService"),
	PrimaryWorkflowService("PrimaryWorkflowService"),
	ReportAccessService("ReportAccessService"),
	ReportingMonitorService("ReportingMonitorService"),
	ReportingProxyService("ReportingProxyService"),
	ReportingWorkflowService("ReportingWorkflowService"),
	RuntimeMonitorService("RuntimeMonitorService"),
	ScannedDocumentsService("ScannedDocumentsService"),
	TechWorksheetsService("TechWorksheetsService"),
	TrafficControlService("TrafficControlService");

	private final String mName;

	private ServiceName(String name) {
		// Each string must equal the constant's own name, so getName() always matches name(); a
		// new constant with a mismatched string makes the enum fail to initialize.
		Preconditions.checkArgument(name().equals(name));
		mName = name;
	}

	public Service annotation() {
		// Builds a new ServiceImpl on every call.
		return new ServiceImpl(this);
	}

	public ServiceAtApplication at(UUID application) {
		return new ServiceAtApplication(this, application);
	}

	public String getName() {
		return mName;
	}

	/**
	 * Pairs the service with each application in iteration order; duplicate UUIDs give duplicate
	 * entries, and a null element fails the ServiceAtApplication null check.
	 */
	public static List<ServiceAtApplication> at(ServiceName serviceName, Iterable<UUID> applications) {
		List<ServiceAtApplication> services = Lists.newArrayList();
		for (UUID appId : applications) {
			services.add(serviceName.at(appId));
		}
		return services;
	}

}
