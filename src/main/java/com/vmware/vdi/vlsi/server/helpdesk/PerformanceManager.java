/*
 * Fetches performance metrics for one session through HelpDeskOperationUtil.callOperation and
 * turns the loosely typed reply maps into the Performance binding objects. Each getter sends one
 * helpdesk operation code and checks the expected top-level key. It then passes the nested maps to
 * a parser that either switches on metric names or looks them up in the static Blast and PCoIP
 * setter tables. Values arrive as text and are parsed per key; a parse failure propagates, usually
 * wrapped as an unexpected fault. The bulk methods submit one task per session to a static thread
 * pool shared by all instances, which createBulkApiExecutor must build before any bulk call and
 * which each bulk call resizes first.
 */
package com.vmware.vdi.vlsi.server.helpdesk;

import com.vmware.vdi.adamwrapper.utilities.Utility;
import com.vmware.vdi.desktopcontroller.PoolManager;
import com.vmware.vdi.ldapcontextpool.Util;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.sessionclientapi.HelpdeskOperationCode;
import com.vmware.vdi.vlsi.binding.vdi.entity.SessionId;
import com.vmware.vdi.vlsi.binding.vdi.helpdesk.Performance;
import com.vmware.vdi.vlsi.binding.vdi.helpdesk.Performance.BlastAudioStatistics;
import com.vmware.vdi.vlsi.binding.vdi.helpdesk.Performance.BlastCDRStatistics;
import com.vmware.vdi.vlsi.binding.vdi.helpdesk.Performance.BlastImagingStatistics;
import com.vmware.vdi.vlsi.binding.vdi.helpdesk.Performance.BlastPerformanceData;
import com.vmware.vdi.vlsi.binding.vdi.helpdesk.Performance.BlastSessionStatistics;
import com.vmware.vdi.vlsi.binding.vdi.helpdesk.Performance.DisplayProtocolPerformanceData;
import com.vmware.vdi.vlsi.binding.vdi.helpdesk.Performance.HistoricalPerformanceData;
import com.vmware.vdi.vlsi.binding.vdi.helpdesk.Performance.PcoipAudioStatistics;
import com.vmware.vdi.vlsi.binding.vdi.helpdesk.Performance.PcoipGeneralStatistics;
import com.vmware.vdi.vlsi.binding.vdi.helpdesk.Performance.PcoipImagingStatistics;
import com.vmware.vdi.vlsi.binding.vdi.helpdesk.Performance.PcoipNetworkStatistics;
import com.vmware.vdi.vlsi.binding.vdi.helpdesk.Performance.PcoipPerformanceData;
import com.vmware.vdi.vlsi.binding.vdi.helpdesk.Performance.PcoipUSBStatistics;
import com.vmware.vdi.vlsi.binding.vdi.helpdesk.Performance.PerformanceData;
import com.vmware.vdi.vlsi.binding.vdi.helpdesk.Performance.PerformanceInfo;
import com.vmware.vdi.vlsi.binding.vdi.helpdesk.Performance.ProcessFilter;
import com.vmware.vdi.vlsi.binding.vdi.helpdesk.Performance.ProcessPerformanceData;
import com.vmware.vdi.vlsi.binding.vdi.helpdesk.Performance.RemoteApplicationStatistics;
import com.vmware.vdi.vlsi.binding.vdi.helpdesk.Performance.SessionHistoricalPerformanceData;
import com.vmware.vdi.vlsi.binding.vdi.helpdesk.Performance.SessionRemoteApplicationStatistics;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.SessionIdX;
import com.vmware.vdi.vlsi.server.util.FaultUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

/**
 * Holds no per-call state apart from ctx, so one instance can serve many calls; the setter tables
 * and the bulk executor are static and shared by every instance.
 */
public class PerformanceManager {

   private static final Logger log = Logger.getLogger(PerformanceManager.class);

   /**
    * This is the lowest possible timestamp for a historical metric that is returned by the backend.
    * Any valid metric should have a bigger timestamp than this. Otherwise, it will be ignored.
    */
   private static final long TIMESTAMP_MIN = 0x0000000100000000L;

   /**
    * Top-level key of the PERFORMANCE reply; its map value holds both the overall metric entries
    * and the processMetrics entry, which get reads from the same map.
    */
   private static final String METRICS_KEY_NAME = "metrics";
   /**
    * Key of the sample entry inside a metrics or historicalMetrics map; its value may be one map
    * or a list of maps, and both parsers accept either shape.
    */
   private static final String METRIC_KEY_NAME = "metric";
   /**
    * Holds a map whose process entry is the list of per-process maps, one level deeper than the
    * key itself.
    */
   private static final String PROCESSES_KEY_NAME = "processMetrics";
   private static final String PROCESS_KEY_NAME = "process";
   /**
    * Used three ways: as the request parameter name in get, as the reply field read back in get,
    * and as the sort key of each historical sample.
    */
   private static final String TIMESTAMP_KEY_NAME = "timestamp";
   private static final String HISTORICAL_KEY_NAME = "historicalMetrics";
   /**
    * Holds a map whose application entry is either one application map or a list of them.
    */
   private static final String APPLICATIONS_KEY_NAME = "applicationMetrics";
   private static final String APPLICATION_KEY_NAME = "application";
   /**
    * Name of the feature flag looked up in the supported-feature map before either bulk method
    * runs.
    */
   private static final String BULK_API_CONFIG_ATTRIBUTE = "cs-supportBulkApi";
   /**
    * Read as plain text after the numeric pass; it has no entry in BLAST_METRIC_SETTER_MAP, so the
    * numeric loop only logs a warning for it.
    */
   private static final String ENCODER_TYPE = "image_encode_type";

   /**
    * Passed unchanged to every callOperation call, including those made from bulk tasks on pool
    * threads.
    */
   private ViewAPIContext ctx;
   /**
    * Maps each PCoIP metric name from the backend to a setter on one of five sub-statistics
    * objects; filled once in a static initializer and only read afterwards.
    */
   private static Map<String, BiConsumer<PcoipPerformanceData, Long>> PCOIP_METRIC_SETTER_MAP = null;
   /**
    * Same idea for Blast with four sub-statistics objects; a metric name missing here is logged
    * and skipped during parsing rather than failing it.
    */
   private static Map<String, BiConsumer<BlastPerformanceData, Long>> BLAST_METRIC_SETTER_MAP = null;

   static {
      // Every lambda reaches through a getter to a sub-statistics object, so it only works when
      // transformToBlastPerformanceData has attached that object first.
      BLAST_METRIC_SETTER_MAP = new HashMap<>();
      BiConsumer<BlastPerformanceData, Long> roundTripTime = (x, y) -> x.getBlastSessionStatistics().setRoundTripTime(y);
      BLAST_METRIC_SETTER_MAP.put("session_rtt", roundTripTime);
      BiConsumer<BlastPerformanceData, Long> bandwidthUplink = (x, y) -> x.getBlastSessionStatistics().setBandwidthUplink(y);
      BLAST_METRIC_SETTER_MAP.put("session_bandwidth_uplink", bandwidthUplink);
      BiConsumer<BlastPerformanceData, Long> packetLossUplink = (x, y) -> x.getBlastSessionStatistics().setPacketLossUplink(y);
      BLAST_METRIC_SETTER_MAP.put("session_packet_loss_uplink", packetLossUplink);
      BiConsumer<BlastPerformanceData, Long> bytesTransmitted = (x, y) -> x.getBlastSessionStatistics().setBytesTransmitted(y);
      BLAST_METRIC_SETTER_MAP.put("session_transmit_bytes", bytesTransmitted);
      BiConsumer<BlastPerformanceData, Long> instTransmittedBytesTCP = (x, y) -> x.getBlastSessionStatistics().setInstTransmittedBytesTCP(y);
      BLAST_METRIC_SETTER_MAP.put("session_inst_transmit_bytes_tcp", instTransmittedBytesTCP);
      BiConsumer<BlastPerformanceData, Long> instReceivedBytesTCP = (x, y) -> x.getBlastSessionStatistics().setInstReceivedBytesTCP(y);
      BLAST_METRIC_SETTER_MAP.put("session_inst_recv_bytes_tcp", instReceivedBytesTCP);
      BiConsumer<BlastPerformanceData, Long> instTransmittedBytesUDP = (x, y) -> x.getBlastSessionStatistics().setInstTransmittedBytesUDP(y);
      BLAST_METRIC_SETTER_MAP.put("session_inst_transmit_bytes_udp", instTransmittedBytesUDP);
      BiConsumer<BlastPerformanceData, Long> instReceivedBytesUDP = (x, y) -> x.getBlastSessionStatistics().setInstReceivedBytesUDP(y);
      BLAST_METRIC_SETTER_MAP.put("session_inst_recv_bytes_udp", instReceivedBytesUDP);

      // Frames per second parsed here is also copied into the estimated FPS after parsing.
      BiConsumer<BlastPerformanceData, Long> framesPerSecond = (x, y) -> x.getBlastImagingStatistics().setFramesPerSecond(y);
      BLAST_METRIC_SETTER_MAP.put("image_frames_per_second", framesPerSecond);
      BiConsumer<BlastPerformanceData, Long> imageBytesReceived = (x, y) -> x.getBlastImagingStatistics().setBytesReceived(y);
      BLAST_METRIC_SETTER_MAP.put("image_recv_bytes", imageBytesReceived);
      BiConsumer<BlastPerformanceData, Long> imageBytesTransmitted = (x, y) -> x.getBlastImagingStatistics().setBytesTransmitted(y);
      BLAST_METRIC_SETTER_MAP.put("image_transmit_bytes", imageBytesTransmitted);

      BiConsumer<BlastPerformanceData, Long> audioBytesReceived = (x, y) -> x.getBlastAudioStatistics().setBytesReceived(y);
      BLAST_METRIC_SETTER_MAP.put("audio_recv_bytes", audioBytesReceived);
      BiConsumer<BlastPerformanceData, Long> audioBytesTransmitted = (x, y) -> x.getBlastAudioStatistics().setBytesTransmitted(y);
      BLAST_METRIC_SETTER_MAP.put("audio_transmit_bytes", audioBytesTransmitted);

      BiConsumer<BlastPerformanceData, Long> CDRBytesReceived = (x, y) -> x.getBlastCDRStatistics().setBytesReceived(y);
      BLAST_METRIC_SETTER_MAP.put("cdr_recv_bytes", CDRBytesReceived);
      BiConsumer<BlastPerformanceData, Long> CDRBytesTransmitted = (x, y) -> x.getBlastCDRStatistics().setBytesTransmitted(y);
      BLAST_METRIC_SETTER_MAP.put("cdr_transmit_bytes", CDRBytesTransmitted);
   }

   static {
      // Same pattern for PCoIP; names such as audio_recv_bytes also appear in the Blast table,
      // which causes no clash because each parser consults only its own table.
      PCOIP_METRIC_SETTER_MAP = new HashMap<>();

      BiConsumer<PcoipPerformanceData, Long> durationSeconds = (x, y) -> x.getPcoipGeneralStatistics().setDurationSeconds(y);
      PCOIP_METRIC_SETTER_MAP.put("general_duration", durationSeconds);
      BiConsumer<PcoipPerformanceData, Long> bytesReceived = (x, y) -> x.getPcoipGeneralStatistics().setBytesReceived(y);
      PCOIP_METRIC_SETTER_MAP.put("general_recv_bytes", bytesReceived);
      BiConsumer<PcoipPerformanceData, Long> bytesSent = (x, y) -> x.getPcoipGeneralStatistics().setBytesSent(y);
      PCOIP_METRIC_SETTER_MAP.put("general_sent_bytes", bytesSent);
      BiConsumer<PcoipPerformanceData, Long> packetsReceived = (x, y) -> x.getPcoipGeneralStatistics().setPacketsReceived(y);
      PCOIP_METRIC_SETTER_MAP.put("general_recv_packets", packetsReceived);
      BiConsumer<PcoipPerformanceData, Long> packetsSent = (x, y) -> x.getPcoipGeneralStatistics().setPacketsSent(y);
      PCOIP_METRIC_SETTER_MAP.put("general_sent_packets", packetsSent);
      BiConsumer<PcoipPerformanceData, Long> rxPacketsLost = (x, y) -> x.getPcoipGeneralStatistics().setRxPacketsLost(y);
      PCOIP_METRIC_SETTER_MAP.put("general_rx_packets_lost", rxPacketsLost);
      BiConsumer<PcoipPerformanceData, Long> txPacketsLost = (x, y) -> x.getPcoipGeneralStatistics().setTxPacketsLost(y);
      PCOIP_METRIC_SETTER_MAP.put("general_tx_packets_lost", txPacketsLost);

      // Network entries write to PcoipNetworkStatistics, so transformToPcoipPerformanceData must
      // attach that object before any of these run.
      BiConsumer<PcoipPerformanceData, Long> roundTripLatency = (x, y) -> x.getPcoipNetworkStatistics().setRoundTripLatency(y);
      PCOIP_METRIC_SETTER_MAP.put("net_rtl", roundTripLatency);
      BiConsumer<PcoipPerformanceData, Long> rxBw = (x, y) -> x.getPcoipNetworkStatistics().setRxBandwidth(y);
      PCOIP_METRIC_SETTER_MAP.put("net_rxbw_rate", rxBw);
      BiConsumer<PcoipPerformanceData, Long> rxBwPeak = (x, y) -> x.getPcoipNetworkStatistics().setRxBandwidthPeak(y);
      PCOIP_METRIC_SETTER_MAP.put("net_rxbw_peek_rate", rxBwPeak);
      BiConsumer<PcoipPerformanceData, Long> rxPacketLoss = (x, y) -> x.getPcoipNetworkStatistics().setRxPacketLoss(y);
      PCOIP_METRIC_SETTER_MAP.put("net_rx_packets_loss", rxPacketLoss);
      BiConsumer<PcoipPerformanceData, Long> txBw = (x, y) -> x.getPcoipNetworkStatistics().setTxBandwidth(y);
      PCOIP_METRIC_SETTER_MAP.put("net_txbw_rate", txBw);
      BiConsumer<PcoipPerformanceData, Long> txBwActiveLimit = (x, y) -> x.getPcoipNetworkStatistics().setTxBandwidthActiveLimit(y);
      PCOIP_METRIC_SETTER_MAP.put("net_txbw_active_limit_rate", txBwActiveLimit);
      BiConsumer<PcoipPerformanceData, Long> txBwLimit = (x, y) -> x.getPcoipNetworkStatistics().setTxBandwidthLimit(y);
      PCOIP_METRIC_SETTER_MAP.put("net_txbw_limit_rate", txBwLimit);
      BiConsumer<PcoipPerformanceData, Long> txPacketLoss = (x, y) -> x.getPcoipNetworkStatistics().setTxPacketLoss(y);
      PCOIP_METRIC_SETTER_MAP.put("net_tx_packets_loss", txPacketLoss);

      BiConsumer<PcoipPerformanceData, Long> audioBytesReceived = (x, y) -> x.getPcoipAudioStatistics().setBytesReceived(y);
      PCOIP_METRIC_SETTER_MAP.put("audio_recv_bytes", audioBytesReceived);
      BiConsumer<PcoipPerformanceData, Long> audioBytesSent = (x, y) -> x.getPcoipAudioStatistics().setBytesSent(y);
      PCOIP_METRIC_SETTER_MAP.put("audio_sent_bytes", audioBytesSent);
      BiConsumer<PcoipPerformanceData, Long> audioRxBw = (x, y) -> x.getPcoipAudioStatistics().setRxBandwidth(y);
      PCOIP_METRIC_SETTER_MAP.put("audio_rxbw_rate", audioRxBw);
      BiConsumer<PcoipPerformanceData, Long> audioTxBw = (x, y) -> x.getPcoipAudioStatistics().setTxBandwidth(y);
      PCOIP_METRIC_SETTER_MAP.put("audio_txbw_rate", audioTxBw);
      BiConsumer<PcoipPerformanceData, Long> auodioTxBwLimit = (x, y) -> x.getPcoipAudioStatistics().setTxBandwidthLimit(y);
      PCOIP_METRIC_SETTER_MAP.put("audio_txbw_limit_rate", auodioTxBwLimit);

      BiConsumer<PcoipPerformanceData, Long> usbBytesReceived = (x, y) -> x.getPcoipUsbStatistics().setBytesReceived(y);
      PCOIP_METRIC_SETTER_MAP.put("usb_recv_bytes", usbBytesReceived);
      BiConsumer<PcoipPerformanceData, Long> usbBytesSent = (x, y) -> x.getPcoipUsbStatistics().setBytesSent(y);
      PCOIP_METRIC_SETTER_MAP.put("usb_sent_bytes", usbBytesSent);
      BiConsumer<PcoipPerformanceData, Long> usbRxBw = (x, y) -> x.getPcoipUsbStatistics().setRxBandwidth(y);
      PCOIP_METRIC_SETTER_MAP.put("usb_rxbw_rate", usbRxBw);
      BiConsumer<PcoipPerformanceData, Long> usbTxBw = (x, y) -> x.getPcoipUsbStatistics().setTxBandwidth(y);
      PCOIP_METRIC_SETTER_MAP.put("usb_txbw_rate", usbTxBw);

      BiConsumer<PcoipPerformanceData, Long> imagingBytesReceived = (x, y) -> x.getPcoipImagingStatistics().setBytesReceived(y);
      PCOIP_METRIC_SETTER_MAP.put("img_recv_bytes", imagingBytesReceived);
      BiConsumer<PcoipPerformanceData, Long> imagingBytesSent = (x, y) -> x.getPcoipImagingStatistics().setBytesSent(y);
      PCOIP_METRIC_SETTER_MAP.put("img_sent_bytes", imagingBytesSent);
      BiConsumer<PcoipPerformanceData, Long> imagingRxBw = (x, y) -> x.getPcoipImagingStatistics().setRxBandwidth(y);
      PCOIP_METRIC_SETTER_MAP.put("img_rxbw_rate", imagingRxBw);
      BiConsumer<PcoipPerformanceData, Long> imagingTxBw = (x, y) -> x.getPcoipImagingStatistics().setTxBandwidth(y);
      PCOIP_METRIC_SETTER_MAP.put("img_txbw_rate", imagingTxBw);
      BiConsumer<PcoipPerformanceData, Long> encodedFrames = (x, y) -> x.getPcoipImagingStatistics().setEncodedFrames(y);
      PCOIP_METRIC_SETTER_MAP.put("img_encoded_frames", encodedFrames);
      BiConsumer<PcoipPerformanceData, Long> activeMinQuality = (x, y) -> x.getPcoipImagingStatistics().setActiveMinimumQuality(y);
      PCOIP_METRIC_SETTER_MAP.put("img_min_quality", activeMinQuality);
      BiConsumer<PcoipPerformanceData, Long> decoderCapability = (x, y) -> x.getPcoipImagingStatistics().setDecoderCapability(y);
      PCOIP_METRIC_SETTER_MAP.put("img_decoder_capability", decoderCapability);
      BiConsumer<PcoipPerformanceData, Long> megapixel = (x, y) -> x.getPcoipImagingStatistics().setMegapixel(y);
      PCOIP_METRIC_SETTER_MAP.put("img_megapixel", megapixel);
      BiConsumer<PcoipPerformanceData, Long> svgaDevTapFrames = (x, y) -> x.getPcoipImagingStatistics().setSvgaDevTapFrames(y);
      PCOIP_METRIC_SETTER_MAP.put("img_svgadevtap", svgaDevTapFrames);
      BiConsumer<PcoipPerformanceData, Long> negativeAck = (x, y) -> x.getPcoipImagingStatistics().setNegativeAcknowledgements(y);
      PCOIP_METRIC_SETTER_MAP.put("img_nack", negativeAck);
      BiConsumer<PcoipPerformanceData, Long> apex2800 = (x, y) -> x.getPcoipImagingStatistics().setApex2800Offload(y);
      PCOIP_METRIC_SETTER_MAP.put("img_apex2800", apex2800);
   }

   /**
    * The context is stored as is and used by every backend call this instance makes.
    */
   public PerformanceManager(ViewAPIContext contxt) {
      this.ctx = contxt;
   }

   /**
    * Returns per-process metrics for one session, optionally narrowed by the session filter, or
    * null when the reply is missing or lacks processMetrics.
    */
   public Performance.ProcessPerformanceData[] getProcessPerformanceData(SessionId session,
         ProcessFilter processFilter) {
      // SessionIdX supplies the internal id and hosting cluster for logging and is the id handed
      // to callOperation.
      SessionIdX id = new SessionIdX(session);
      log.debug("Getting performance data for session with id {} in cluster: {}", id.getInternalId(),
         id.getHostingClusterId());

      HashMap<String, Object> params = new HashMap<>();
      // Only processSessionFilter is forwarded; a filter whose field is null adds no processFilter
      // parameter, so the request then matches one sent without a filter.
      if (processFilter != null) {
         Map<String, Object> procFilter = new HashMap<>();
         if (processFilter.processSessionFilter != null) {
            procFilter.put("processSessionFilter",
                  processFilter.processSessionFilter);
         }

         if (!procFilter.isEmpty()) {
            params.put("processFilter", procFilter);
         }
      }
      Map responseProcessMetrics = HelpDeskOperationUtil.callOperation(ctx, id,
            HelpdeskOperationCode.PROCESS_PERFORMANCE, params);

      // Checks just the top-level key here; deeper shape problems are handled inside
      // getAllProcessMetric, which also returns null for them.
      if (responseProcessMetrics == null
            || !responseProcessMetrics.containsKey(PROCESSES_KEY_NAME)) {
         log.warn("Could not get performance data for session with id {}", session);
         return null;
      }

      return getAllProcessMetric(responseProcessMetrics);
   }

   /**
    * Transform the map to ProcessPerformanceData objects
    */
   private ProcessPerformanceData[] getAllProcessMetric(Map metricsObj) {
      // Expects metricsObj.processMetrics to be a map whose process entry is a list of per-process
      // maps; it is given the whole PROCESS_PERFORMANCE reply and, from get, the inner metrics
      // map, so both must put processMetrics at that level.
      Object metric = metricsObj.get(PROCESSES_KEY_NAME);
      if (metric instanceof Map) {
         Object process = (Object) ((Map) metric).get(PROCESS_KEY_NAME);
         List<ProcessPerformanceData> processesPerformance =
               new ArrayList<>();
         // A list always yields an array, empty when the list is empty or every item was skipped,
         // while a wrong structure yields null, so callers must handle both.
         if (process instanceof List) {
            List<Map<String, ?>> metricList = (List<Map<String, ?>>) process;
            for (Object item : metricList) {
               // Non-map items are logged and skipped so one malformed entry does not discard the
               // other processes.
               if (item instanceof Map) {
                  ProcessPerformanceData performance =
                        getProcessPerformanceData((Map) item);
                  processesPerformance.add(performance);
               } else {
                  log.warn("Invalid process performance data, expect Map, got"
                        + item.getClass().getName());
               }
            }
            return processesPerformance.toArray(new ProcessPerformanceData[0]);
         } else {
            log.warn("Invalid processes performance data, expect List, got"
                  + (process == null ? "null" : process.getClass().getName()));
         }
      }

      log.debug("Could not get processes performance data");
      return null;
   }

   /**
    * Fills one ProcessPerformanceData from text values, e.g. {id=4120, cpu=12.5, name=x} sets
    * processId 4120, cpu 12.5 and name x while memory, disk, createTime and userName keep their
    * defaults; unknown keys are ignored with no log line.
    */
   ProcessPerformanceData getProcessPerformanceData(
         Map<String, String> metricsMap) {
      ProcessPerformanceData performance = new ProcessPerformanceData();
      try {
         metricsMap.forEach((k, v) -> {
            // assert non-null v.
            switch (k) {
               case "id":
                  // id and create_time must be integer text; a value such as 12.5 makes
                  // Long.parseLong throw NumberFormatException, which ends the whole parse.
                  performance.setProcessId(Long.parseLong(v));
                  break;

               case "create_time":
                  performance.setCreateTime(Long.parseLong(v));
                  break;

               case "cpu":
                  performance.setCpu(Double.parseDouble(v));
                  break;

               case "mem":
                  performance.setMemory(Double.parseDouble(v));
                  break;

               case "disk":
                  performance.setDisk(Double.parseDouble(v));
                  break;

               case "name":
                  performance.setName(v);
                  break;

               case "user_name":
                  performance.setUserName(v);
                  break;

               default:
                  // we ignore the unexpected metric
            }
         });

         return performance;
      } catch (Exception e) {
         // Logged only at debug and rethrown unchanged, so callers see the raw runtime exception
         // rather than a fault built by FaultUtil.
         log.debug("Unexpected fault when parsing process performance data", e);
         throw e;
      }
   }

   /**
    * Transform the map to PerformanceData objects
    */
   private PerformanceData[] getAllPerformanceData(Map metricsObj) {
      // The metric entry may be a single map, which gives a one-element array, or a list of maps;
      // a missing entry returns null straight away.
      Object metric = metricsObj.get(METRIC_KEY_NAME);
      if (metric == null) {
         log.warn("Could not get overall performance data");
         return null;
      }
      List<PerformanceData> performanceMetrics =
            new ArrayList<>();
      if (metric instanceof Map) {
         performanceMetrics.add(getPerformanceData((Map) metric));
         return performanceMetrics.toArray(new PerformanceData[0]);
      } else if (!(metric instanceof List)) {
         log.warn("Invalid overall performance data, expect List,got " + metric.getClass().getName());
         return null;
      }

      // Each map in the list becomes one element in list order; non-map items are logged and left
      // out.
      for (Object perfObj : (List) metric) {
         if (perfObj instanceof Map) {
            performanceMetrics
                  .add(getPerformanceData((Map) perfObj));
         } else {
            log.warn("Invalid overall performance data item, expect Map, got "
                  + perfObj.getClass().getName());
         }
      }

      // Unlike getAllProcessMetric, an empty list or one with no map items gives null rather than
      // an empty array.
      if (performanceMetrics.size() > 0) {
         return performanceMetrics.toArray(new PerformanceData[0]);
      }

      log.debug("Empty overall performance data.");
      return null;
   }

   /**
    * Transform the map to PerformanceData object
    */
   PerformanceData getPerformanceData(Map<String, String> metricsMap) {
      // Only cpu, mem and disk are read, all as doubles; other keys are dropped silently, and a
      // parse failure is logged at debug and rethrown as is.
      PerformanceData performance = new PerformanceData();
      try {
         metricsMap.forEach((k, v) -> {
            // assert non-null v.
            switch (k) {
               case "cpu":
                  performance.setCpu(Double.parseDouble(v));
                  break;

               case "mem":
                  performance.setMemory(Double.parseDouble(v));
                  break;

               case "disk":
                  performance.setDisk(Double.parseDouble(v));
                  break;

               default:
                  // we ignore the unexpected metric
            }
         });

         return performance;
      } catch (Exception e) {
         log.debug("Unexpected fault when parsing overall performance data", e);
         throw e;
      }
   }

   /**
    * Fetches one snapshot of overall and per-process metrics, sending the given timestamp to the
    * backend, and returns null when the reply lacks a metrics map.
    */
   public PerformanceInfo get(SessionId session, long timestamp) {
      SessionIdX id = new SessionIdX(session);
      log.debug("Getting performance data for session with id {} in cluster: {}", id.getInternalId(),
         id.getHostingClusterId());

      HashMap<String, Object> paramMap = new HashMap<>();
      // Negative values are clamped to 0 before sending, so -5 and 0 produce the same request.
      if (timestamp < 0L) {
         timestamp = 0L;
      }
      paramMap.put(TIMESTAMP_KEY_NAME, timestamp);

      Map responseMetric = HelpDeskOperationUtil.callOperation(ctx, id,
            HelpdeskOperationCode.PERFORMANCE, paramMap);
      List<PerformanceData> performanceMetrics =
            new ArrayList<>();
      if (responseMetric == null || !responseMetric.containsKey(METRICS_KEY_NAME)) {
         log.warn("Could not get performance data for session with id " + id.getInternalId());
         return null;
      }

      Object metricsObj = responseMetric.get(METRICS_KEY_NAME);
      // Overall and process data come from the same map and may each be null on their own; a
      // metrics value that is not a map makes the whole result null.
      if (metricsObj instanceof Map) {
         PerformanceInfo info = new PerformanceInfo();
         info.setOverallPerformance(getAllPerformanceData((Map) metricsObj));
         info.setProcessesPerformance(getAllProcessMetric((Map) metricsObj));

         Object ts = responseMetric.get(TIMESTAMP_KEY_NAME);
         if (ts != null) {
            // Long.decode accepts decimal, 0x or # hex and leading-zero octal text, so "0x10"
            // gives 16 and "010" gives 8; a reply without timestamp leaves the field unset.
            info.setTimestamp(Long.decode(ts.toString()));
         }
         return info;
      }

      return null;
   }

   /**
    * Returns historical samples for one session in ascending timestamp order, or null when the
    * reply lacks historicalMetrics or its value is not a map.
    */
   HistoricalPerformanceData[] getHistoricalPerformanceData(SessionId session) {
      SessionIdX id = new SessionIdX(session);
      log.debug("Getting historical performance data for session with id {} in cluster: {}", id.getInternalId(),
         id.getHostingClusterId());
      Map responseMetric = HelpDeskOperationUtil.callOperation(ctx, id,
            HelpdeskOperationCode.HISTORICAL_PERFORMANCE,
            new HashMap<String, Object>());

      // Compares timestamps as parsed longs, so "9" sorts before "10" although it would not as
      // text; a missing or non-numeric timestamp stops the sort with an unexpected fault.
      Comparator<Map<String, ?>> c = new Comparator<Map<String, ?>>() {
         @Override
         public int compare(Map<String, ?> m1, Map<String, ?> m2) {
            try {
               long t1 = Long.parseLong((String) m1.get(TIMESTAMP_KEY_NAME));
               long t2 = Long.parseLong((String) m2.get(TIMESTAMP_KEY_NAME));
               return Long.compare(t1, t2);
            } catch (Exception e) {
               throw FaultUtil.createUnexpectedFault(e, "Unexpected fault when sorting the historical metrics.");
            }
         }

      };
      List<HistoricalPerformanceData> hisPerfList =
            new ArrayList<>();
      if (responseMetric != null && responseMetric.containsKey(HISTORICAL_KEY_NAME)) {
         Object metricsObj = responseMetric.get(HISTORICAL_KEY_NAME);
         if (metricsObj instanceof Map) {
            Object obj = ((Map) metricsObj).get(METRIC_KEY_NAME);
            if (obj instanceof List) {
               List<Map<String, ?>> metricList = (List<Map<String, ?>>) obj;
               // Sorts the list held in the reply in place, then converts each sample in that
               // order.
               Collections.sort(metricList, c);
               for (Map<String, ?> subObj : metricList) {
                  HistoricalPerformanceData data = transformToHistoricalPerformanceData(subObj);
                  hisPerfList.add(data);
               }
            } else {
               // A value that is not a list is treated as one sample map; a null or empty value
               // gives a single null element in the returned array.
               HistoricalPerformanceData data = transformToHistoricalPerformanceData((Map<?, ?>) obj);
               hisPerfList.add(data);
            }
            return hisPerfList.toArray(new HistoricalPerformanceData[0]);
         }
      } else {
         log.debug("Could not get performance data for session with id " + id.getInternalId());
      }

      return null;
   }

   /**
    * Strictly greater, so a sample whose timestamp equals TIMESTAMP_MIN is rejected as well.
    */
   private boolean isValidHistoricalMetricTiemstamp(long timestamp) {
      return timestamp > TIMESTAMP_MIN;
   }

   /**
    * Converts one sample map; null or empty input gives null without contacting the backend or
    * logging.
    */
   private HistoricalPerformanceData transformToHistoricalPerformanceData(Map<?, ?> map) {
      if (map == null || map.isEmpty()) {
         return null;
      }

      HistoricalPerformanceData data = new HistoricalPerformanceData();
      try {
         map.forEach((k, v) -> {
            // assert non-null v
            switch ((String) k) {
               case "overall_cpu":
                  data.setOverallCpu(Double.parseDouble((String) v));
                  break;

               case "overall_mem":
                  data.setOverallMemory(Double.parseDouble((String) v));
                  break;

               case "cpu":
                  data.setCpu(Double.parseDouble((String) v));
                  break;

               case "mem":
                  data.setMemory(Double.parseDouble((String) v));
                  break;

               // Both latency keys write the same field; if a sample carries both, the one the map
               // iterates last wins.
               case "blast_latency":
               case "pcoip_latency":
                  data.setLatency(Long.parseLong((String) v));
                  break;

               case "disk_iops":
                  data.setDiskIops(Long.parseLong((String) v));
                  break;

               case "disk_iops_reads":
                  data.setDiskReadIops(Long.parseLong((String) v));
                  break;

               case "disk_iops_writes":
                  data.setDiskWriteIops(Long.parseLong((String) v));
                  break;

               case "disk_latency":
                  data.setDiskLatency(Long.parseLong((String) v));
                  break;

               case "timestamp":
                  long timestamp = Long.parseLong((String) v);
                  // A timestamp at or below TIMESTAMP_MIN is parsed but not stored, leaving the
                  // field at its default while the sample's other metrics are kept.
                  if (isValidHistoricalMetricTiemstamp(timestamp)) {
                     data.setTimestamp(timestamp);
                  }
                  break;

               // Unlike the process and overall parsers, unknown keys here are logged at warn
               // before being skipped.
               default:
                  // ignore the undefined metrics
                  log.warn("Unexpected metric " + k);
                  break;
            }
         });

         return data;
      } catch (Exception e) {
         // Any failure, including a ClassCastException on a non-text key or value, is wrapped as
         // an unexpected fault, so the caller never gets a partly filled sample.
         throw FaultUtil.createUnexpectedFault(e, "Unexpected fault when parsing historical performance data");
      }
   }

   /*
    * Gets the protocol performance data for a session
    */
   DisplayProtocolPerformanceData getProtocolPerformanceData(SessionId session) {
      // Returns Blast data when the protocol map has a blast entry, otherwise PCoIP data; if both
      // are present Blast wins because it is checked first.
      SessionIdX id = new SessionIdX(session);
      if (log.isDebugEnabled()) {
         log.debug("Getting protocol performance data for session with id " + id.getInternalId() + " in cluster: "
               + id.getHostingClusterId());
      }
      Map responseMetric = HelpDeskOperationUtil.callOperation(ctx, id,
            HelpdeskOperationCode.PROTOCOL_PERFORMANCE, new HashMap<>());

      DisplayProtocolPerformanceData protocolPerf = new DisplayProtocolPerformanceData();
      if (responseMetric != null && responseMetric.containsKey("protocol")) {
         Object metricsObj = responseMetric.get("protocol");
         if (metricsObj instanceof Map) {
            if (((Map) metricsObj).containsKey("blast")) {
               protocolPerf = transformToBlastPerformanceData(((Map) metricsObj).get("blast"));
            } else if (((Map) metricsObj).containsKey("pcoip")) {
               protocolPerf = transformToPcoipPerformanceData(((Map) metricsObj).get("pcoip"));
            } else {
               // A protocol map with neither entry raises a fault instead of returning an empty
               // result.
               throw FaultUtil.createUnexpectedFault(
                     "Unexpected fault when retrieving protocol performance data" + "no protocol metrics are found.");
            }
            return protocolPerf;
         }
      } else {
         log.debug("Could not get display protocol performance data for session with id " + session.toString());
         return null;
      }

      // Reached only when protocol is present but its value is not a map.
      return null;
   }

   /**
    * Returns null when the blast value is missing or not a map, which getProtocolPerformanceData
    * passes straight back.
    */
   private DisplayProtocolPerformanceData transformToBlastPerformanceData(Object metricObj) {
      if (metricObj == null || !(metricObj instanceof Map)) {
         return null;
      }

      DisplayProtocolPerformanceData protocolPerf = new DisplayProtocolPerformanceData();
      BlastPerformanceData blastPerf = new BlastPerformanceData();
      protocolPerf.setBlastPerformanceData(blastPerf);

      // All four sub-statistics objects are attached before parsing because each setter in
      // BLAST_METRIC_SETTER_MAP dereferences one of them; leaving one out would turn its metrics
      // into NullPointerExceptions wrapped as faults.
      BlastSessionStatistics sessionStatistics = new BlastSessionStatistics();
      blastPerf.setBlastSessionStatistics(sessionStatistics);

      BlastImagingStatistics imagingStatistics = new BlastImagingStatistics();
      blastPerf.setBlastImagingStatistics(imagingStatistics);

      BlastAudioStatistics audioStatistics = new BlastAudioStatistics();
      blastPerf.setBlastAudioStatistics(audioStatistics);

      BlastCDRStatistics CDRStatistics = new BlastCDRStatistics();
      blastPerf.setBlastCDRStatistics(CDRStatistics);

      Map<?,?> metricMap = (Map<?,?>) metricObj;
      try {
         metricMap.forEach((k, v) -> {
            // assert non-null v.
            BiConsumer<BlastPerformanceData, Long> consumer = BLAST_METRIC_SETTER_MAP.get((String) k);
            if (consumer != null) {
               consumer.accept(blastPerf, Long.parseLong((String) v));
            } else {
               log.warn("Cannot find setter for metric:" + k);
            }
         });

         // Read separately because the value is text; when the key is absent the encoder type is
         // set to null.
         blastPerf.getBlastImagingStatistics().setEncoderType((String) metricMap.get(ENCODER_TYPE));

         // Calculation estimated statistics
         blastPerf.setEstimatedThroughput(blastPerf.getBlastSessionStatistics().getBytesTransmitted());
         // The estimated fields copy values already parsed (throughput from bytes transmitted, RTT
         // from round-trip time, bandwidth from uplink bandwidth, FPS from frames per second), so
         // they must come after the loop.
         blastPerf.setEstimatedRTT(blastPerf.getBlastSessionStatistics().getRoundTripTime());
         blastPerf.setEstimatedBandwidth(blastPerf.getBlastSessionStatistics().getBandwidthUplink());
         blastPerf.setEstimatedFPS(blastPerf.getBlastImagingStatistics().getFramesPerSecond());

         return protocolPerf;
      } catch (Exception e) {
         // Wraps parse and cast failures so the caller gets one fault instead of a partly filled
         // Blast record.
         throw FaultUtil.createUnexpectedFault(e, "Unexpected fault when parsing BLAST performance data");
      }
   }
   /**
    * Same lookup scheme as the Blast parser with five sub-statistics objects attached first; no
    * estimated fields or text metrics are derived for PCoIP.
    */
   private DisplayProtocolPerformanceData transformToPcoipPerformanceData(Object metricObj) {
      if (metricObj == null || !(metricObj instanceof Map)) {
         return null;
      }

      DisplayProtocolPerformanceData protocolPerf = new DisplayProtocolPerformanceData();
      PcoipPerformanceData pcoipPerf = new PcoipPerformanceData();
      protocolPerf.setPcoipPerformanceData(pcoipPerf);

      PcoipGeneralStatistics generalStatistics = new PcoipGeneralStatistics();
      pcoipPerf.setPcoipGeneralStatistics(generalStatistics);

      PcoipNetworkStatistics networkStatistics = new PcoipNetworkStatistics();
      pcoipPerf.setPcoipNetworkStatistics(networkStatistics);

      PcoipUSBStatistics usbStatistics = new PcoipUSBStatistics();
      pcoipPerf.setPcoipUsbStatistics(usbStatistics);

      PcoipAudioStatistics audioStatistics = new PcoipAudioStatistics();
      pcoipPerf.setPcoipAudioStatistics(audioStatistics);

      PcoipImagingStatistics imagingStatistics = new PcoipImagingStatistics();
      pcoipPerf.setPcoipImagingStatistics(imagingStatistics);

      Map<?, ?> metricMap = (Map<?, ?>) metricObj;
      try {
         metricMap.forEach((k, v) -> {
            // assert non-null v.
            BiConsumer<PcoipPerformanceData, Long> consumer =
                  PCOIP_METRIC_SETTER_MAP.get((String) k);
            if (consumer != null) {
               consumer.accept(pcoipPerf, Long.parseLong((String) v));
            } else {
               log.warn("Cannot find setter for metric:" + k);
            }
         });

         return protocolPerf;
      } catch (Exception e) {
         throw FaultUtil.createUnexpectedFault(e, "Unexpected fault when parsing PCoIP performance data");
      }
   }

   /**
    * Returns one entry for each non-empty application map, or null when the reply lacks
    * applicationMetrics or its value is not a map; no sorting is applied.
    */
   RemoteApplicationStatistics[] getRemoteApplicationStatistics(SessionId session) {
      SessionIdX id = new SessionIdX(session);
      if (log.isDebugEnabled()) {
         log.debug("Getting remote application statistics for session with id " + id.getInternalId() + " in cluster: "
            + id.getHostingClusterId());
      }
      Map responseMetric = HelpDeskOperationUtil.callOperation(ctx, id,
            HelpdeskOperationCode.APPLICATION_STATISTICS, new HashMap<String, Object>());

      List<RemoteApplicationStatistics> appPerfList =
            new ArrayList<>();
      if (responseMetric != null && responseMetric.containsKey(APPLICATIONS_KEY_NAME)) {
         Object metricsObj = responseMetric.get(APPLICATIONS_KEY_NAME);
         if (metricsObj instanceof Map) {
            Object obj = ((Map) metricsObj).get(APPLICATION_KEY_NAME);
            if (obj instanceof List) {
               List<Map<String, String>> metricList = (List<Map<String, String>>) obj;
               for (Map<String, String> subObj : metricList) {
                  RemoteApplicationStatistics data = transformToRemoteApplicationStatistics(subObj);
                  // Null results from empty maps are dropped here, unlike the historical path,
                  // which keeps them as null elements.
                  if (data != null) {
                     appPerfList.add(data);
                  }
               }
            } else {
               RemoteApplicationStatistics data = transformToRemoteApplicationStatistics((Map<String, String>) obj);
               if (data != null) {
                  appPerfList.add(data);
               }
            }
            // Gives an empty array when every application map was empty.
            return appPerfList.toArray(new RemoteApplicationStatistics[0]);
         }
      } else {
         log.warn("Could not get application performance data for session with id {}", session);
      }

      return null;
   }

   /**
    * Converts one application map; null or empty input gives null, which the caller skips.
    */
   private RemoteApplicationStatistics transformToRemoteApplicationStatistics(Map<String, String> map) {
      if (map == null || map.isEmpty()) {
         return null;
      }

      RemoteApplicationStatistics data = new RemoteApplicationStatistics();
      try {
         map.forEach((k, v) -> {
            // assert non-null v
            switch (k) {
               case "process_id":
                  // process_id is parsed as a long while application_id stays text; a non-numeric
                  // process_id ends the parse with a wrapped fault.
                  data.setProcessId(Long.parseLong(v));
                  break;

               case "name":
                  data.setName(v);
                  break;

               case "status":
                  data.setStatus(v);
                  break;

               case "description":
                  data.setDescription(v);
                  break;

               case "application_id":
                  data.setApplicationId(v);
                  break;

               default:
                  // ignore the undefined metrics
                  log.warn("Unexpected metric " + k);
                  break;
            }
         });

         return data;
      } catch (Exception e) {
         throw FaultUtil
               .createUnexpectedFault(e, "Unexpected fault when parsing remote application performance data");
      }
   }

   /**
    * Bulk mode API check.
    *
    * @return true if the bulk API is supported
    */
   private boolean isBulkApiSupported() {
      // A null feature map counts as unsupported; otherwise the flag is read through
      // Util.getBooleanNVP, with false passed as the last argument.
      Map<String, String> featureMap = Utility.getSupportedFeatureMap();
      if (featureMap == null) {
         return false;
      }
      return Util.getBooleanNVP(featureMap, BULK_API_CONFIG_ATTRIBUTE, false);
   }

   /**
    * Runs one HistoricalPerformanceDataTask per session on the shared pool and waits for each in
    * submission order, so results follow the input order and the call blocks until every task
    * ends.
    */
   public SessionHistoricalPerformanceData[] getBulkHistoricalPerformanceData(SessionId[] sessionIds) {

      // Checked before touching the executor, so an unsupported backend fails without queueing any
      // work.
      if (!isBulkApiSupported()) {
         throw FaultUtil.createViewRuntimeFault("This API is not supported in the current version of Horizon.");
      }

      // Recomputes the pool size on every call; createBulkApiExecutor must already have run,
      // because the pool is cast and queried directly.
      resizeBulkApiThreadPool();

      List<Future<SessionHistoricalPerformanceData>> futureList = new ArrayList<>();
      for (SessionId sessionId : sessionIds) {
         // All tasks are submitted before any wait, so sessions are fetched concurrently, up to
         // the core pool size.
         futureList.add(bulkApiExecutor.submit(new HistoricalPerformanceDataTask(sessionId)));
      }

      List<SessionHistoricalPerformanceData> sessionHistoricalPerformanceData =
            new ArrayList<>();
      for (Future<SessionHistoricalPerformanceData> future : futureList) {
         try {
            // Tasks catch their own failures and report them in errorMsg, so a session is left out
            // only when get itself throws, for example on interruption.
            sessionHistoricalPerformanceData.add(future.get());
         } catch (InterruptedException | ExecutionException e) {
            log.trace("Some session information cannot be retrieved.", e.getCause());
         }
      }
      // Empty input gives an empty array; a null array throws NullPointerException in the submit
      // loop.
      return sessionHistoricalPerformanceData
            .toArray(new SessionHistoricalPerformanceData[sessionHistoricalPerformanceData.size()]);
   }

   /**
    * Same fan-out and ordering as getBulkHistoricalPerformanceData, using
    * RemoteApplicationStatisticsTask per session.
    */
   public SessionRemoteApplicationStatistics[] getBulkRemoteApplicationStatistics(
         SessionId[] sessionIds) {

      if (!isBulkApiSupported()) {
         throw FaultUtil.createViewRuntimeFault("This API is not supported in the current version of Horizon.");
      }

      resizeBulkApiThreadPool();

      List<Future<SessionRemoteApplicationStatistics>> futureList = new ArrayList<>();
      for (SessionId sessionId : sessionIds) {
         futureList.add(bulkApiExecutor.submit(new RemoteApplicationStatisticsTask(sessionId)));
      }

      List<SessionRemoteApplicationStatistics> sessionRemoteApplicationStatistics =
            new ArrayList<>();
      for (Future<SessionRemoteApplicationStatistics> future : futureList) {
         try {
            sessionRemoteApplicationStatistics.add(future.get());
         } catch (InterruptedException | ExecutionException e) {
            log.trace("Some session information cannot be retrieved.");
         }
      }
      return sessionRemoteApplicationStatistics
            .toArray(new SessionRemoteApplicationStatistics[sessionRemoteApplicationStatistics.size()]);
   }

   /**
    * A non-static inner class, so call uses the enclosing manager's ctx through
    * getHistoricalPerformanceData; each result carries its sessionId with either data or errorMsg
    * filled.
    */
   public class HistoricalPerformanceDataTask implements Callable<SessionHistoricalPerformanceData> {

      SessionId sessionId;

      public HistoricalPerformanceDataTask(SessionId target) {
         this.sessionId = target;
      }

      @Override
      public SessionHistoricalPerformanceData call() {
         SessionHistoricalPerformanceData sessionHistoricalPerfData = new SessionHistoricalPerformanceData();
         sessionHistoricalPerfData.sessionId = sessionId;
         try {
            sessionHistoricalPerfData.historicalPerformanceData = getHistoricalPerformanceData(sessionId);
         } catch (Throwable e) {
            log.error("Error retreiving information for session id:" + sessionId, e.getMessage());
            // Catching Throwable keeps one failing session from failing its future; only the
            // message is kept, so a throwable without one leaves errorMsg null.
            sessionHistoricalPerfData.errorMsg = e.getMessage();
         }
         return sessionHistoricalPerfData;
      }
   }

   /**
    * Mirrors HistoricalPerformanceDataTask for remote application statistics, with the same
    * Throwable handling and sessionId tagging.
    */
   public class RemoteApplicationStatisticsTask implements Callable<SessionRemoteApplicationStatistics> {

      SessionId sessionId;

      public RemoteApplicationStatisticsTask(SessionId target) {
         this.sessionId = target;
      }

      @Override
      public SessionRemoteApplicationStatistics call() {
         SessionRemoteApplicationStatistics sessionRemoteAppStatistics = new SessionRemoteApplicationStatistics();
         sessionRemoteAppStatistics.sessionId = sessionId;
         try {
            sessionRemoteAppStatistics.applicationStatistics = getRemoteApplicationStatistics(sessionId);
         } catch (Throwable e) {
            log.error("Error retreiving information for session id:" + sessionId, e.getMessage());
            sessionRemoteAppStatistics.errorMsg = e.getMessage();
         }
         return sessionRemoteAppStatistics;
      }
   }

   /**
    * Read once at class load, so later changes in available processors do not affect pool sizing.
    */
   private static final int PROCESSOR_COUNT = Runtime.getRuntime().availableProcessors();
   /**
    * Minimum per-processor multiplier: with 8 processors and bulkAPIThreads of 2 the pool gets 8 *
    * max(4, 2) = 32 threads, with bulkAPIThreads of 6 it gets 48.
    */
   private static final int DEFAULT_PARALLELISM = 4;
   /**
    * Starting core and maximum size of the pool before the first bulk call resizes it.
    */
   private static final int DEFAULT_BULK_THREAD_COUNT = 1;

   /**
    * Shared by every instance; built by createBulkApiExecutor, resized by each bulk call and
    * stopped by shutdownBulkApiExecutor.
    */
   private static ExecutorService bulkApiExecutor;

   /**
    * Static and synchronized so two concurrent bulk calls cannot interleave their setter pairs on
    * the shared pool.
    */
   private static synchronized void resizeBulkApiThreadPool() {

      ThreadPoolExecutor executor = (ThreadPoolExecutor) bulkApiExecutor;
      int corePoolSize = executor.getCorePoolSize();

      // Core size sets the real concurrency: with an unbounded queue ThreadPoolExecutor never
      // starts threads beyond the core size.
      int newThreadCount = PROCESSOR_COUNT * Math.max(DEFAULT_PARALLELISM, PoolManager.GetPoolManager().bulkAPIThreads);

      // Shrinking lowers core before maximum and growing raises maximum before core, so core never
      // exceeds maximum between the calls, which can make ThreadPoolExecutor throw
      // IllegalArgumentException; an equal size leaves the pool unchanged.
      if (newThreadCount < corePoolSize) {
         executor.setCorePoolSize(newThreadCount);
         executor.setMaximumPoolSize(newThreadCount);
      } else if (newThreadCount > corePoolSize) {
         executor.setMaximumPoolSize(newThreadCount);
         executor.setCorePoolSize(newThreadCount);
      }
   }

   /**
    * shutdownNow interrupts running tasks and drops queued ones without waiting; nothing happens
    * if the pool was never created.
    */
   public static void shutdownBulkApiExecutor() {
      if (bulkApiExecutor != null) {
         bulkApiExecutor.shutdownNow();
      }
   }

   public static void createBulkApiExecutor() {
      if (bulkApiExecutor== null) {
         // Built only once, starting with one thread, an unbounded queue and a 60-second
         // keep-alive; core threads may time out too, so an idle pool drops to zero threads while
         // keeping its configured size.
         bulkApiExecutor = new ThreadPoolExecutor(DEFAULT_BULK_THREAD_COUNT, DEFAULT_BULK_THREAD_COUNT, 60L,
                                                  TimeUnit.SECONDS, new LinkedBlockingQueue<>());
         ((ThreadPoolExecutor)bulkApiExecutor).allowCoreThreadTimeOut(true);
      }
   }
}
