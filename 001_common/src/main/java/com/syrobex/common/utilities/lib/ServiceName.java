package com.syrobex.common.utilities.lib;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.UUID;

public enum ServiceName {
   AlphaLocationService( "AlphaLocationService" ),
   AlphaService( "AlphaService" ),
   AnalyticsService( "AnalyticsService" ),
   ApplicationDiagnosticsService( "ApplicationDiagnosticsService" ),
   BlackboardService( "BlackboardService" ),
   DatabaseManagementService( "DatabaseManagementService" ),
   DicomObjectService( "DicomObjectService" ),
   DirectoryService( "DirectoryService" ),
   EorService( "EorService" ),
   ExamAccessService( "ExamAccessService" ),
   ExternalDocumentsService( "ExternalDocumentsService" ),
   ImagingWorkflowService( "ImagingWorkflowService" ),
   IoManagerService( "IoManagerService" ),
   MessageBusManagementService( "MessageBusManagementService" ),
   MessageBusReportingService( "MessageBusReportingService" ),
   MessagingService( "MessagingService" ),
   MultiMasterVerificationService( "MultiMasterVerificationService" ),
   NotesService( "NotesService" ),
   PacsIntegrationService( "PacsIntegrationService" ),
   PatientAccessService( "PatientAccessService" ),
   PrimaryWorkflowService( "PrimaryWorkflowService" ),
   ReportAccessService( "ReportAccessService" ),
   ReportingMonitorService( "ReportingMonitorService" ),
   ReportingProxyService( "ReportingProxyService" ),
   ReportingWorkflowService( "ReportingWorkflowService" ),
   RuntimeMonitorService( "RuntimeMonitorService" ),
   ScannedDocumentsService( "ScannedDocumentsService" ),
   TechWorksheetsService( "TechWorksheetsService" ),
   TrafficControlService( "TrafficControlService" );

   private final String mName;

   ServiceName(String name) {
      Preconditions.checkArgument(name().equals(name));
      mName = name;
   }

   /**
    * @return an instance of the {@link Service} annotation with this service name as its value.
    */
   public Service annotation() {
      return new ServiceImpl(this);
   }

   public ServiceAtApplication at(UUID application) {
      return new ServiceAtApplication(this, application);
   }

   public String getName() {
      return mName;
   }

   /**
    * @param serviceName the name of the service.
    * @param applications the apps that the service is running on.
    * @return a {@link List} of {@link ServiceAtApplication} instances containing this service paired with each and
    *         every app provided in as <code>applications</code>.
    */
   public static List<ServiceAtApplication> at(ServiceName serviceName, Iterable<UUID> applications) {
      List<ServiceAtApplication> services = Lists.newArrayList();
      for (UUID appId : applications) {
         services.add(serviceName.at(appId));
      }

      return services;
   }
}
