// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.helpdesk;

import com.vmware.vdi.vlsi.binding.vdi.entity.SessionId;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.vmomi.core.Future;

public interface Performance extends ManagedObject {
   void get(@name("sessionId") SessionId sessionId, @name("timestamp") Long timestamp, Future<PerformanceInfo> f);

   void getBulkHistoricalPerformanceData(@name("sessionIds") SessionId[] sessionIds, Future<SessionHistoricalPerformanceData[]> f);

   void getBulkRemoteApplicationStatistics(@name("sessionIds") SessionId[] sessionIds, Future<SessionRemoteApplicationStatistics[]> f);

   void getDisplayProtocolPerformanceData(SessionId sessionId, Future<DisplayProtocolPerformanceData> f);

   void getHistoricalPerformanceData(SessionId sessionId, Future<HistoricalPerformanceData[]> f);

   void getProcessPerformanceData(@name("sessionId") SessionId sessionId, @name("processFilter") ProcessFilter processFilter, Future<ProcessPerformanceData[]> f);

   void getRemoteApplicationPerformanceData(SessionId id, Future<RemoteApplicationStatistics[]> f);

   void getRemoteApplicationStatistics(SessionId id, Future<RemoteApplicationStatistics[]> f);

   public static class BlastAudioStatistics extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Long bytesReceived;
      public Long bytesTransmitted;

      public void setBytesReceived(Long bytesReceived) {
         this.bytesReceived = bytesReceived;
      }

      public void setBytesTransmitted(Long bytesTransmitted) {
         this.bytesTransmitted = bytesTransmitted;
      }
   }

   public static class BlastCDRStatistics extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Long bytesReceived;
      public Long bytesTransmitted;

      public void setBytesReceived(Long bytesReceived) {
         this.bytesReceived = bytesReceived;
      }

      public void setBytesTransmitted(Long bytesTransmitted) {
         this.bytesTransmitted = bytesTransmitted;
      }
   }

   public static class BlastImagingStatistics extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Long bytesReceived;
      public Long bytesTransmitted;
      public String encoderType;
      public Long framesPerSecond;

      public void setBytesReceived(Long bytesReceived) {
         this.bytesReceived = bytesReceived;
      }

      public void setBytesTransmitted(Long bytesTransmitted) {
         this.bytesTransmitted = bytesTransmitted;
      }

      public void setEncoderType(String encoderType) {
         this.encoderType = encoderType;
      }

      public Long getFramesPerSecond() {
         return framesPerSecond;
      }

      public void setFramesPerSecond(Long framesPerSecond) {
         this.framesPerSecond = framesPerSecond;
      }
   }

   public static class BlastPerformanceData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public BlastAudioStatistics blastAudioStatistics;
      public BlastCDRStatistics blastCDRStatistics;
      public BlastImagingStatistics blastImagingStatistics;
      public BlastSessionStatistics blastSessionStatistics;
      public Long estimatedBandwidth;
      public Long estimatedFPS;
      public Long estimatedRTT;
      public Long estimatedThroughput;

      public BlastAudioStatistics getBlastAudioStatistics() {
         return blastAudioStatistics;
      }

      public void setBlastAudioStatistics(BlastAudioStatistics blastAudioStatistics) {
         this.blastAudioStatistics = blastAudioStatistics;
      }

      public BlastCDRStatistics getBlastCDRStatistics() {
         return blastCDRStatistics;
      }

      public void setBlastCDRStatistics(BlastCDRStatistics blastCDRStatistics) {
         this.blastCDRStatistics = blastCDRStatistics;
      }

      public BlastImagingStatistics getBlastImagingStatistics() {
         return blastImagingStatistics;
      }

      public void setBlastImagingStatistics(BlastImagingStatistics blastImagingStatistics) {
         this.blastImagingStatistics = blastImagingStatistics;
      }

      public BlastSessionStatistics getBlastSessionStatistics() {
         return blastSessionStatistics;
      }

      public void setBlastSessionStatistics(BlastSessionStatistics blastSessionStatistics) {
         this.blastSessionStatistics = blastSessionStatistics;
      }

      public void setEstimatedBandwidth(Long estimatedBandwidth) {
         this.estimatedBandwidth = estimatedBandwidth;
      }

      public void setEstimatedFPS(Long estimatedFPS) {
         this.estimatedFPS = estimatedFPS;
      }

      public void setEstimatedRTT(Long estimatedRTT) {
         this.estimatedRTT = estimatedRTT;
      }

      public void setEstimatedThroughput(Long estimatedThroughput) {
         this.estimatedThroughput = estimatedThroughput;
      }
   }

   public static class BlastSessionStatistics extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Long bandwidthUplink;
      public Long bytesTransmitted;
      public Long instReceivedBytesTCP;
      public Long instReceivedBytesUDP;
      public Long instTransmittedBytesTCP;
      public Long instTransmittedBytesUDP;
      public Long packetLossUplink;
      public Long roundTripTime;

      public Long getBandwidthUplink() {
         return bandwidthUplink;
      }

      public void setBandwidthUplink(Long bandwidthUplink) {
         this.bandwidthUplink = bandwidthUplink;
      }

      public Long getBytesTransmitted() {
         return bytesTransmitted;
      }

      public void setBytesTransmitted(Long bytesTransmitted) {
         this.bytesTransmitted = bytesTransmitted;
      }

      public void setInstReceivedBytesTCP(Long instReceivedBytesTCP) {
         this.instReceivedBytesTCP = instReceivedBytesTCP;
      }

      public void setInstReceivedBytesUDP(Long instReceivedBytesUDP) {
         this.instReceivedBytesUDP = instReceivedBytesUDP;
      }

      public void setInstTransmittedBytesTCP(Long instTransmittedBytesTCP) {
         this.instTransmittedBytesTCP = instTransmittedBytesTCP;
      }

      public void setInstTransmittedBytesUDP(Long instTransmittedBytesUDP) {
         this.instTransmittedBytesUDP = instTransmittedBytesUDP;
      }

      public void setPacketLossUplink(Long packetLossUplink) {
         this.packetLossUplink = packetLossUplink;
      }

      public Long getRoundTripTime() {
         return roundTripTime;
      }

      public void setRoundTripTime(Long roundTripTime) {
         this.roundTripTime = roundTripTime;
      }
   }

   public static class DisplayProtocolPerformanceData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public BlastPerformanceData blastPerformanceData;
      public PcoipPerformanceData pcoipPerformanceData;

      public void setBlastPerformanceData(BlastPerformanceData blastPerformanceData) {
         this.blastPerformanceData = blastPerformanceData;
      }

      public void setPcoipPerformanceData(PcoipPerformanceData pcoipPerformanceData) {
         this.pcoipPerformanceData = pcoipPerformanceData;
      }
   }

   public static class HistoricalPerformanceData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Double cpu;
      public Long diskIops;
      public Long diskLatency;
      public Long diskReadIops;
      public Long diskWriteIops;
      public Long latency;
      public Double memory;
      public Double overallCpu;
      public Double overallMemory;
      public Long timestamp;

      public void setCpu(Double cpu) {
         this.cpu = cpu;
      }

      public void setDiskIops(Long diskIops) {
         this.diskIops = diskIops;
      }

      public void setDiskLatency(Long diskLatency) {
         this.diskLatency = diskLatency;
      }

      public void setDiskReadIops(Long diskReadIops) {
         this.diskReadIops = diskReadIops;
      }

      public void setDiskWriteIops(Long diskWriteIops) {
         this.diskWriteIops = diskWriteIops;
      }

      public void setLatency(Long latency) {
         this.latency = latency;
      }

      public void setMemory(Double memory) {
         this.memory = memory;
      }

      public void setOverallCpu(Double overallCpu) {
         this.overallCpu = overallCpu;
      }

      public void setOverallMemory(Double overallMemory) {
         this.overallMemory = overallMemory;
      }

      public void setTimestamp(Long timestamp) {
         this.timestamp = timestamp;
      }
   }

   public static class PcoipAudioStatistics extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Long bytesReceived;
      public Long bytesSent;
      public Long rxBandwidth;
      public Long txBandwidth;
      public Long txBandwidthLimit;

      public void setBytesReceived(Long bytesReceived) {
         this.bytesReceived = bytesReceived;
      }

      public void setBytesSent(Long bytesSent) {
         this.bytesSent = bytesSent;
      }

      public void setRxBandwidth(Long rxBandwidth) {
         this.rxBandwidth = rxBandwidth;
      }

      public void setTxBandwidth(Long txBandwidth) {
         this.txBandwidth = txBandwidth;
      }

      public void setTxBandwidthLimit(Long txBandwidthLimit) {
         this.txBandwidthLimit = txBandwidthLimit;
      }
   }

   public static class PcoipGeneralStatistics extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Long bytesReceived;
      public Long bytesSent;
      public Long durationSeconds;
      public Long packetsReceived;
      public Long packetsSent;
      public Long rxPacketsLost;
      public Long txPacketsLost;

      public void setBytesReceived(Long bytesReceived) {
         this.bytesReceived = bytesReceived;
      }

      public void setBytesSent(Long bytesSent) {
         this.bytesSent = bytesSent;
      }

      public void setDurationSeconds(Long durationSeconds) {
         this.durationSeconds = durationSeconds;
      }

      public void setPacketsReceived(Long packetsReceived) {
         this.packetsReceived = packetsReceived;
      }

      public void setPacketsSent(Long packetsSent) {
         this.packetsSent = packetsSent;
      }

      public void setRxPacketsLost(Long rxPacketsLost) {
         this.rxPacketsLost = rxPacketsLost;
      }

      public void setTxPacketsLost(Long txPacketsLost) {
         this.txPacketsLost = txPacketsLost;
      }
   }

   public static class PcoipImagingStatistics extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Long activeMinimumQuality;
      public Long apex2800Offload;
      public Long bytesReceived;
      public Long bytesSent;
      public Long decoderCapability;
      public Long encodedFrames;
      public Long megapixel;
      public Long negativeAcknowledgements;
      public Long rxBandwidth;
      public Long svgaDevTapFrames;
      public Long txBandwidth;

      public void setActiveMinimumQuality(Long activeMinimumQuality) {
         this.activeMinimumQuality = activeMinimumQuality;
      }

      public void setApex2800Offload(Long apex2800Offload) {
         this.apex2800Offload = apex2800Offload;
      }

      public void setBytesReceived(Long bytesReceived) {
         this.bytesReceived = bytesReceived;
      }

      public void setBytesSent(Long bytesSent) {
         this.bytesSent = bytesSent;
      }

      public void setDecoderCapability(Long decoderCapability) {
         this.decoderCapability = decoderCapability;
      }

      public void setEncodedFrames(Long encodedFrames) {
         this.encodedFrames = encodedFrames;
      }

      public void setMegapixel(Long megapixel) {
         this.megapixel = megapixel;
      }

      public void setNegativeAcknowledgements(Long negativeAcknowledgements) {
         this.negativeAcknowledgements = negativeAcknowledgements;
      }

      public void setRxBandwidth(Long rxBandwidth) {
         this.rxBandwidth = rxBandwidth;
      }

      public void setSvgaDevTapFrames(Long svgaDevTapFrames) {
         this.svgaDevTapFrames = svgaDevTapFrames;
      }

      public void setTxBandwidth(Long txBandwidth) {
         this.txBandwidth = txBandwidth;
      }
   }

   public static class PcoipNetworkStatistics extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Long roundTripLatency;
      public Long rxBandwidth;
      public Long rxBandwidthPeak;
      public Long rxPacketLoss;
      public Long txBandwidth;
      public Long txBandwidthActiveLimit;
      public Long txBandwidthLimit;
      public Long txPacketLoss;

      public void setRoundTripLatency(Long roundTripLatency) {
         this.roundTripLatency = roundTripLatency;
      }

      public void setRxBandwidth(Long rxBandwidth) {
         this.rxBandwidth = rxBandwidth;
      }

      public void setRxBandwidthPeak(Long rxBandwidthPeak) {
         this.rxBandwidthPeak = rxBandwidthPeak;
      }

      public void setRxPacketLoss(Long rxPacketLoss) {
         this.rxPacketLoss = rxPacketLoss;
      }

      public void setTxBandwidth(Long txBandwidth) {
         this.txBandwidth = txBandwidth;
      }

      public void setTxBandwidthActiveLimit(Long txBandwidthActiveLimit) {
         this.txBandwidthActiveLimit = txBandwidthActiveLimit;
      }

      public void setTxBandwidthLimit(Long txBandwidthLimit) {
         this.txBandwidthLimit = txBandwidthLimit;
      }

      public void setTxPacketLoss(Long txPacketLoss) {
         this.txPacketLoss = txPacketLoss;
      }
   }

   public static class PcoipPerformanceData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public PcoipAudioStatistics pcoipAudioStatistics;
      public PcoipGeneralStatistics pcoipGeneralStatistics;
      public PcoipImagingStatistics pcoipImagingStatistics;
      public PcoipNetworkStatistics pcoipNetworkStatistics;
      public PcoipUSBStatistics pcoipUsbStatistics;

      public PcoipAudioStatistics getPcoipAudioStatistics() {
         return pcoipAudioStatistics;
      }

      public void setPcoipAudioStatistics(PcoipAudioStatistics pcoipAudioStatistics) {
         this.pcoipAudioStatistics = pcoipAudioStatistics;
      }

      public PcoipGeneralStatistics getPcoipGeneralStatistics() {
         return pcoipGeneralStatistics;
      }

      public void setPcoipGeneralStatistics(PcoipGeneralStatistics pcoipGeneralStatistics) {
         this.pcoipGeneralStatistics = pcoipGeneralStatistics;
      }

      public PcoipImagingStatistics getPcoipImagingStatistics() {
         return pcoipImagingStatistics;
      }

      public void setPcoipImagingStatistics(PcoipImagingStatistics pcoipImagingStatistics) {
         this.pcoipImagingStatistics = pcoipImagingStatistics;
      }

      public PcoipNetworkStatistics getPcoipNetworkStatistics() {
         return pcoipNetworkStatistics;
      }

      public void setPcoipNetworkStatistics(PcoipNetworkStatistics pcoipNetworkStatistics) {
         this.pcoipNetworkStatistics = pcoipNetworkStatistics;
      }

      public PcoipUSBStatistics getPcoipUsbStatistics() {
         return pcoipUsbStatistics;
      }

      public void setPcoipUsbStatistics(PcoipUSBStatistics pcoipUsbStatistics) {
         this.pcoipUsbStatistics = pcoipUsbStatistics;
      }
   }

   public static class PcoipUSBStatistics extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Long bytesReceived;
      public Long bytesSent;
      public Long rxBandwidth;
      public Long txBandwidth;

      public void setBytesReceived(Long bytesReceived) {
         this.bytesReceived = bytesReceived;
      }

      public void setBytesSent(Long bytesSent) {
         this.bytesSent = bytesSent;
      }

      public void setRxBandwidth(Long rxBandwidth) {
         this.rxBandwidth = rxBandwidth;
      }

      public void setTxBandwidth(Long txBandwidth) {
         this.txBandwidth = txBandwidth;
      }
   }

   public static class PerformanceData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Double cpu;
      public Double disk;
      public Double memory;

      public void setCpu(Double cpu) {
         this.cpu = cpu;
      }

      public void setDisk(Double disk) {
         this.disk = disk;
      }

      public void setMemory(Double memory) {
         this.memory = memory;
      }
   }

   public static class PerformanceInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public PerformanceData[] overallPerformance;
      public ProcessPerformanceData[] processesPerformance;
      public Long timestamp;

      public void setOverallPerformance(PerformanceData[] overallPerformance) {
         this.overallPerformance = overallPerformance;
      }

      public void setProcessesPerformance(ProcessPerformanceData[] processesPerformance) {
         this.processesPerformance = processesPerformance;
      }

      public void setTimestamp(Long timestamp) {
         this.timestamp = timestamp;
      }
   }

   public static class ProcessFilter extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String processSessionFilter;
   }

   public static class ProcessPerformanceData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Double cpu;
      public Long createTime;
      public Double disk;
      public Double memory;
      public String name;
      public Long processId;
      public String userName;

      public void setCpu(Double cpu) {
         this.cpu = cpu;
      }

      public void setCreateTime(Long createTime) {
         this.createTime = createTime;
      }

      public void setDisk(Double disk) {
         this.disk = disk;
      }

      public void setMemory(Double memory) {
         this.memory = memory;
      }

      public void setName(String name) {
         this.name = name;
      }

      public void setProcessId(Long processId) {
         this.processId = processId;
      }

      public void setUserName(String userName) {
         this.userName = userName;
      }
   }

   public static class RemoteApplicationStatistics extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String applicationId;
      public String description;
      public String name;
      public Long processId;
      public String status;

      public void setApplicationId(String applicationId) {
         this.applicationId = applicationId;
      }

      public void setDescription(String description) {
         this.description = description;
      }

      public void setName(String name) {
         this.name = name;
      }

      public void setProcessId(Long processId) {
         this.processId = processId;
      }

      public void setStatus(String status) {
         this.status = status;
      }
   }

   public static class SessionHistoricalPerformanceData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String errorMsg;
      public HistoricalPerformanceData[] historicalPerformanceData;
      public SessionId sessionId;
   }

   public static class SessionRemoteApplicationStatistics extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public RemoteApplicationStatistics[] applicationStatistics;
      public String errorMsg;
      public SessionId sessionId;
   }
}
