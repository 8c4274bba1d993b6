(ns org.lordaro.mm
  (:import [org.lordaro.mm.proxy$mmcorej DoubleVectorClosure0 StrVectorClosure0]))

(defn str-vector
  "A StrVector holding the given strings."
  [items]
  (let [v (StrVectorClosure0.)]
    (doseq [s items] (.add v ^String s))
    v))

(defn double-vector
  "A DoubleVector holding the given numbers."
  [items]
  (let [v (DoubleVectorClosure0.)]
    (doseq [x items] (.add v (double x)))
    v))
