(ns org.lordaro.acq-engine
  (:require [clojure.string :as string]
            [org.lordaro.mm :refer [double-vector str-vector]])
  (:import [java.util.concurrent LinkedBlockingQueue]
           [org.lordaro.acq_engine.proxy$java.util.concurrent LinkedBlockingQueueClosure0]
           [org.lordaro.api Autofocus ChannelSpec PositionList ScriptInterface SequenceSettings]
           [mmcorej CMMCore TaggedImage]
           [org.json JSONObject]))

(defn- state [this] (.state ^org.lordaro.AcquisitionEngine2010 this))

(defn -init [core-or-app]
  (let [app (when (instance? ScriptInterface core-or-app) core-or-app)]
    [[] (atom {:core (if app (.getMMCore ^ScriptInterface app) core-or-app)
               :app app :runnables [] :next-wake -1})]))

;; ## Events

(defn- nest
  "Pairs [x y] of xs and ys, xs outside unless xs-outside? is false."
  [xs-outside? xs ys]
  (if xs-outside? (for [x xs y ys] [x y]) (for [y ys x xs] [x y])))

(defn- blocks
  "The events of the acquisition, one seq for each (frame, position)."
  [^SequenceSettings s ^PositionList pl]
  (let [indexed #(map-indexed vector (or (seq %) [nil]))
        inner (nest (not (.slicesFirst s)) (indexed (.slices s)) (indexed (.channels s)))]
    (for [[f p] (nest (not (.timeFirst s)) (range (max 1 (.numFrames s)))
                      (range (if pl (.getNumberOfPositions pl) 1)))]
      (for [[[si z] [ci ^ChannelSpec spec]] inner]
        {:frame f :position p :slice si :z z :channel ci :spec spec
         :name (if spec (.config spec) "Default") :label (when pl (.getLabel pl p))}))))

(defn- matching-runnables [state ev]
  (for [[f p c s r] (:runnables @state)
        :when (every? true? (map #(or (neg? %1) (= %1 %2)) [f p c s]
                                 (map ev [:frame :position :channel :slice])))]
    r))

;; ## Waiting

(defn- hold
  "Sleeps while (busy?), unless a stop is requested."
  [state busy?]
  (while (and (busy?) (not (:stop @state))) (Thread/sleep 5)))

(defn- go?
  "Holds while paused; true unless a stop is requested."
  [state]
  (hold state #(:paused @state))
  (not (:stop @state)))

(defn- wait-until [state wake]
  (swap! state assoc :next-wake (long wake))
  (hold state #(< (System/currentTimeMillis) wake))
  (swap! state assoc :next-wake -1))

;; ## Images

(defn- tag [^CMMCore core ev ^TaggedImage img t0]
  (let [xy (.getXYStageDevice core)]
    (doseq [[k v] {"FrameIndex" (:frame ev) "PositionIndex" (:position ev)
                   "SliceIndex" (:slice ev) "ChannelIndex" (:channel ev)
                   "Channel" (:name ev) "PositionName" (:label ev) "ZPositionUm" (:z-um ev)
                   "XPositionUm" (.getXPosition core xy) "YPositionUm" (.getYPosition core xy)
                   "Exposure-ms" (.getExposure core)
                   "ElapsedTime-ms" (- (System/currentTimeMillis) t0)}]
      (.put (.tags img) ^String k ^Object v))
    img))

(defn- set-hardware [^CMMCore core ^SequenceSettings s {:keys [^ChannelSpec spec z z-um]}]
  (when spec
    (.setConfig core (.channelGroup s) (.config spec))
    (.setExposure core (.exposure spec)))
  (when z (.setPosition core (.getFocusDevice core) (double z-um))))

(defn- run-event [state ^CMMCore core s ev ^LinkedBlockingQueue q t0]
  (set-hardware core s ev)
  (doseq [r (matching-runnables state ev)] (.run ^Runnable r))
  (.waitForSystem core)
  (.snapImage core)
  (.put q (tag core ev (.getTaggedImage core) t0)))

;; ## Hardware sequences

(defn- preset-settings
  "{[device property] value} of a channel preset."
  [^CMMCore core group preset]
  (let [config (.getConfigData core group preset)]
    (into {} (for [i (range (.size config)) :let [ps (.getSetting config i)]]
               [[(.getDeviceLabel ps) (.getPropertyName ps)] (.getPropertyValue ps)]))))

(defn- sequence-plan
  "For a block that can run as one hardware sequence: its z positions (when they change)
  and {[device property] values} (when the channel changes). Else nil."
  [state ^CMMCore core ^SequenceSettings s evs]
  (when (next evs)
    (let [zs (when (next (distinct (map :z-um evs))) (map :z-um evs))
          presets (for [{:keys [^ChannelSpec spec]} evs]
                    (when spec (preset-settings core (.channelGroup s) (.config spec))))
          props (when (next (distinct presets))
                  (into {} (for [k (distinct (mapcat keys presets))] [k (map #(get % k) presets)])))]
      (when (and (apply = (map #(some-> ^ChannelSpec (:spec %) .exposure) evs))
                 (not-any? #(seq (matching-runnables state %)) evs)
                 (or (not zs) (.isStageSequenceable core (.getFocusDevice core)))
                 (every? (fn [[d p]] (.isPropertySequenceable core d p)) (keys props)))
        {:zs zs :props props}))))

(defn- run-sequence [^CMMCore core s evs {:keys [zs props]} ^LinkedBlockingQueue q t0]
  (set-hardware core s (first evs))
  (let [focus (.getFocusDevice core)]
    (when zs
      (.loadStageSequence core focus (double-vector zs))
      (.startStageSequence core focus))
    (doseq [[[d p] values] props]
      (.loadPropertySequence core d p (str-vector values))
      (.startPropertySequence core d p))
    (.startSequenceAcquisition core (count evs) 0.0 true)
    (doseq [ev evs]
      (while (zero? (.getRemainingImageCount core)) (Thread/sleep 1))
      (.put q (tag core ev (.popNextTaggedImage core) t0)))
    (.stopSequenceAcquisition core)
    (when zs (.stopStageSequence core focus))
    (doseq [[d p] (keys props)] (.stopPropertySequence core d p))))

;; ## The acquisition

(defn- acquire [state ^CMMCore core ^SequenceSettings s ^PositionList pl af z0 q t0]
  (let [focus (.getFocusDevice core)
        cur (volatile! {:frame -1 :ref-z z0})]
    (doseq [evs (blocks s pl) :while (go? state)]
      (let [{:keys [frame position]} (first evs)]
        (when (> frame (:frame @cur))
          (when-let [start (:start @cur)] (wait-until state (+ start (.intervalMs s)))))
        (when (not= frame (:frame @cur))
          (vswap! cur assoc :frame frame :start (System/currentTimeMillis)))
        (when (go? state)
          (when (and pl (not= position (:position @cur)))
            (doseq [[dev ^doubles c] (.getCoordinates pl position)]
              (if (= 2 (alength c))
                (.setXYPosition core dev (aget c 0) (aget c 1))
                (do (.setPosition core dev (aget c 0))
                    (vswap! cur assoc :ref-z (aget c 0))))))
          (vswap! cur assoc :position position)
          (when af (vswap! cur assoc :ref-z (.fullFocus ^Autofocus af)))
          (let [evs (mapv #(assoc % :z-um (if-let [z (:z %)]
                                            (+ z (if (.relativeZSlice s) (:ref-z @cur) 0))
                                            (.getPosition core focus)))
                          evs)]
            (if-let [plan (sequence-plan state core s evs)]
              (run-sequence core s evs plan q t0)
              (doseq [ev evs :while (go? state)] (run-event state core s ev q t0)))))))))

(defn- summary [^CMMCore core ^SequenceSettings s npos]
  (let [slices (vec (.slices s))
        names (or (seq (map #(.config ^ChannelSpec %) (.channels s))) ["Default"])]
    (JSONObject. ^java.util.Map
                 (hash-map "Frames" (max 1 (.numFrames s)) "Positions" (max 1 npos)
                           "Slices" (max 1 (count slices)) "Channels" (count names) "ChNames" names
                           "Interval_ms" (.intervalMs s)
                           "z-step_um" (if (next slices) (- (slices 1) (slices 0)) 0)
                           "SlicesFirst" (.slicesFirst s) "TimeFirst" (.timeFirst s)
                           "Width" (.getImageWidth core) "Height" (.getImageHeight core)
                           "Depth" (.getBytesPerPixel core)))))

(defn -run
  ([this settings] (-run this settings true))
  ([this settings cleanup]
   (let [app ^ScriptInterface (:app @(state this))]
     (-run this settings cleanup (when app (.getPositionList app)) (when app (.getAutofocus app)))))
  ([this ^SequenceSettings s cleanup ^PositionList pl af]
   (let [state (state this)
         ^CMMCore core (:core @state)
         pl (when (.usePositionList s) pl)
         focus (.getFocusDevice core)
         group (.channelGroup s)
         [exposure z preset] [(.getExposure core) (.getPosition core focus) (.getCurrentConfig core group)]
         t0 (System/currentTimeMillis)
         q (doto (LinkedBlockingQueueClosure0.)
             (init-proxy {"take" (fn [this]
                                   (let [x (proxy-super take)]
                                     (if (instance? Throwable x) (throw x) x)))}))
         acquisition #(try
                        (try
                          (acquire state core s pl (when (.useAutofocus s) af) z q t0)
                          (finally
                            (when cleanup
                              (when (seq preset) (.setConfig core group preset))
                              (.setExposure core exposure)
                              (.setPosition core focus z))))
                        (catch Throwable e (.put q e))
                        (finally
                          (swap! state assoc :finished true)
                          (.put q (TaggedImage. nil nil))))
         thread (Thread. ^Runnable acquisition)]
     (swap! state assoc :summary (summary core s (if pl (.getNumberOfPositions pl) 1))
            :stop false :finished false :thread thread)
     (.start thread)
     q)))

(defn -getSummaryMetadata [this] (:summary @(state this)))

;; ## Controls

(defn -pause [this] (swap! (state this) assoc :paused true))

(defn -resume [this] (swap! (state this) assoc :paused false))

(defn -isPaused [this] (boolean (:paused @(state this))))

(defn -stop [this] (swap! (state this) assoc :stop true))

(defn -stopHasBeenRequested [this] (boolean (:stop @(state this))))

(defn -isRunning [this] (boolean (some-> ^Thread (:thread @(state this)) .isAlive)))

(defn -isFinished [this] (boolean (:finished @(state this))))

(defn -nextWakeTime [this] (:next-wake @(state this)))

(defn -attachRunnable [this frame position channel slice runnable]
  (swap! (state this) update :runnables conj [frame position channel slice runnable]))

(defn -clearRunnables [this] (swap! (state this) assoc :runnables []))

;; ## The start

(defn -main
  "FRAMES INTERVAL_MS [SLICES [CHANNELS]]: acquires from a simulated microscope,
  printing a line per image and then the summary."
  [& [frames interval slices channels]]
  (if-not interval
    (println "usage: FRAMES INTERVAL_MS [SLICES [CHANNELS]] (SLICES: z offsets, CHANNELS: names, comma-separated)")
    (let [core (CMMCore.)
          s (SequenceSettings.)
          split #(when % (string/split % #","))
          engine (org.lordaro.AcquisitionEngine2010. core)]
      (set! (.numFrames s) (Integer/parseInt frames))
      (set! (.intervalMs s) (Double/parseDouble interval))
      (.addAll (.slices s) (map #(Double/parseDouble %) (split slices)))
      (set! (.relativeZSlice s) true)
      (set! (.channelGroup s) "Channel")
      (doseq [name (split channels)]
        (.defineConfig core "Channel" name "Filter" "Label" name)
        (let [spec (ChannelSpec.)]
          (set! (.config spec) name)
          (set! (.exposure spec) (.getExposure core))
          (.add (.channels s) spec)))
      (let [q (.run engine s)]
        (loop []
          (let [^TaggedImage img (.take q)]
            (when (.pix img)
              (let [t (.tags img)]
                (println (format "frame %d position %d slice %d channel %d %s z %s"
                                 (.getInt t "FrameIndex") (.getInt t "PositionIndex")
                                 (.getInt t "SliceIndex") (.getInt t "ChannelIndex")
                                 (.getString t "Channel") (.get t "ZPositionUm"))))
              (recur)))))
      (println (.toString (.getSummaryMetadata engine) 2)))))
