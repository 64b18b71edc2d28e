/*
 * Holds the summary statistics of gauge readings over one time range (min, max, count, sum, sum of
 * squares and a sparse histogram) and derives the mean and the sample standard deviation from
 * them. Values come from the constructors or from readExternal. readExternal accepts the current
 * layout and an older one that stored standard deviation instead of sum of squares.
 * allocateWeighted splits one value across mutable targets by how much of this range each target's
 * range covers. getDataPoint lazily caches a time and mean pair, ordering uses the range start
 * time alone, and equality compares every serialized field.
 */
package com.velrerix.insight.metric;

import com.velrerix.insight.histogram.IndexedBin;
import com.velrerix.insight.histogram.SparseHistogram;
import com.velrerix.insight.util.DataPoint;
import com.velrerix.insight.util.IDataPoint;
import com.velrerix.insight.util.time.Time;
import com.velrerix.insight.util.time.TimeRange;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents a gauge metric value over a time range: min, max, count, sum, sum of squares
 * and a histogram of the values.
 *
 */
public class GaugeMetricValue implements MetricValue<MutableGaugeMetricValue>, Comparable<GaugeMetricValue>, Externalizable {
	/**
	 * Written as the first long by writeExternal and checked by readExternal to recognise the
	 * current layout.
	 */
	private static final long serialVersionUID = -6175031416360452578L;

	/**
	 * Serial version UID for when we wrote standard deviation to disk
	 */
	private static final long SERIAL_VERSION_UID_WITH_STDDEV = -3249566305231629985L;

	private double min;
	private double max;
	private long n;
	private double sum;
	private double sumOfSquares;
	private TimeRange range;
	private SparseHistogram histo;

	/**
	 * Filled on first call to getDataPoint from the time and mean at that moment. Transient, so it
	 * is rebuilt after deserialization; volatile, so a value built by one thread is seen by
	 * others.
	 */
	private transient volatile IDataPoint dataPoint;

	/**
	 * For serialization/deserialization purposes
	 */
	public GaugeMetricValue() {
	}

	/**
	 * Starts empty: NaN marks that no min or max has been seen, and n of 0 makes getStdDev return
	 * NaN and allocateWeighted return at once.
	 */
	public GaugeMetricValue(TimeRange range) {
		this.range = range;
		this.min = Double.NaN;
		this.max = Double.NaN;
		this.n = 0;
		this.sum = 0;
		this.sumOfSquares = 0;
		this.histo = new SparseHistogram(new ArrayList<IndexedBin>());
	}

	public GaugeMetricValue(TimeRange range, double min, double max, long n, double sum, double sumOfSquares,
	                        SparseHistogram histo) {
		this.range = range;
		this.min = min;
		this.max = max;
		this.n = n;
		this.sum = sum;
		this.sumOfSquares = sumOfSquares;
		this.histo = histo;
	}

	public double getMean() {
		// With n of 0 this is 0.0 / 0 in floating point, which yields NaN rather than throwing.
		return sum / n;
	}

	public double getStdDev() {
		if (n == 0) {
			return Double.NaN;
		}
		else if (n == 1) {
			return 0;
		}
		else {

			// Sample variance from running sums: values 1, 2 and 3 give sum 6 and sum of squares
			// 14, so (14 - 36 / 3) / 2 = 1.
			double variance = ((sumOfSquares - (sum * sum) / n) / (n - 1));

			double stdDev = Math.sqrt(variance);
			return stdDev;
		}
	}

	public double getMin() {
		return min;
	}

	public double getMax() {
		return max;
	}

	public long getN() {
		return n;
	}

	public double getSum() {
		return sum;
	}

	public double getSumOfSquares() {
		return sumOfSquares;
	}

	public Time getTimeStamp() {
		return range.getStartTime();
	}

	public SparseHistogram getHistogram() {
		return histo;
	}

	@Override
	public String toString() {
		return "GaugeValue[range=" + range + ", n=" + getN() + ", mean=" + getMean() +
				", sum=" + sum + ", sumSq=" + sumOfSquares + ", stdDev=" + getStdDev() + "]";
	}

	/**
	 * Orders by the start time of the range only; the statistics play no part.
	 */
	public int compareTo(GaugeMetricValue o) {
		return getTimeStamp().compareTo(o.getTimeStamp());
	}

	/**
	 * Get a DataPoint representation of this metric value.
	 *
	 * @return DataPoint.
	 * @see DataPoint
	 */
	public IDataPoint getDataPoint() {
		// Two threads may both see null and each build a DataPoint; both carry the same time and
		// mean, so either one may be returned.
		if (dataPoint == null) {
			dataPoint = new DataPoint(getTimeStamp(), getMean());
		}
		return dataPoint;
	}

	public boolean isEmpty() {
		return n == 0;
	}

	/**
	 * Walks the targets in list order. Each target but the last gets a share of n, sum, sum of
	 * squares and every histogram bin in proportion to the fraction of this range its own range
	 * covers. The last takes whatever remains, so the counts handed out add up to n.
	 */
	public void allocateWeighted(List<MutableGaugeMetricValue> targets) {
		if (n == 0) {
			return;
		}
		List<IndexedBin> bins = histo.getBins();
		// Per-bin remainder, reduced as bins are handed out so the last target takes exactly what
		// is left.
		long[] binCountLeft = new long[bins.size()];
		for (int i = 0; i < bins.size(); i++) {
			binCountLeft[i] = bins.get(i).getCount();
		}
		long nLeft = n;

		for (int t = 0; t < targets.size(); t++) {
			MutableGaugeMetricValue target = targets.get(t);

			final TimeRange subRange = target.getRange();
			final boolean isLastRange = t == targets.size() - 1;
			final double rangePercentage = range.percentageWithin(subRange);
			long nAllocated;
			if (isLastRange) {
				nAllocated = nLeft;
			}
			else {
				// Rounded share, capped by what remains: n 10 at a percentage of 0.3 gives
				// round(3.0) = 3, which leaves 7.
				nAllocated = Math.min(nLeft, Math.round(n * rangePercentage));
			}
			nLeft -= nAllocated;
			if (nLeft < 0) {
				throw new IllegalStateException();
			}

			// Sum and sum of squares follow the count share: 3 of 10 readings with sum 50 gives
			// this target 15.
			double sumAllocated = (double) nAllocated / n * sum;
			double sumSqAllocated = (double) nAllocated / n * sumOfSquares;


			for (int b = 0; b < binCountLeft.length; b++) {
				if (binCountLeft[b] == 0) {
					continue;
				}
				final long binAllocated;
				if (isLastRange) {
					binAllocated = binCountLeft[b];
				}
				else {
					// Floors the share of what is still left in the bin, not of its original
					// count: 5 left at 0.3 gives 1 and leaves 4.
					binAllocated = (long) Math.floor((binCountLeft[b] * rangePercentage));
				}

				if (binAllocated == 0) {
					continue;
				}

				binCountLeft[b] -= binAllocated;

				target.addHistogramEntry(bins.get(b).getBinNumber(), binAllocated);
			}

			// Every target gets the whole range's min and max, because the split does not track
			// which readings fall where.
			target.add(min, max, nAllocated, sumAllocated, sumSqAllocated);
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		GaugeMetricValue that = (GaugeMetricValue) o;

		if (Double.compare(that.max, max) != 0) return false;
		if (Double.compare(that.min, min) != 0) return false;
		if (n != that.n) return false;
		if (Double.compare(that.sum, sum) != 0) return false;
		if (Double.compare(that.sumOfSquares, sumOfSquares) != 0) return false;
		if (histo != null ? !histo.equals(that.histo) : that.histo != null) return false;
		if (range != null ? !range.equals(that.range) : that.range != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		// -0.0 and 0.0 both hash as 0
		long temp = sumOfSquares != 0.0 ? Double.doubleToLongBits(sumOfSquares) : 0L;
		int result = (int) (temp ^ (temp >>> 32));
		temp = min != 0.0 ? Double.doubleToLongBits(min) : 0L;
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		temp = max != 0.0 ? Double.doubleToLongBits(max) : 0L;
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		result = 31 * result + (int) (n ^ (n >>> 32));
		temp = sum != 0.0 ? Double.doubleToLongBits(sum) : 0L;
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		result = 31 * result + (range != null ? range.hashCode() : 0);
		result = 31 * result + (histo != null ? histo.hashCode() : 0);
		return result;
	}

	public TimeRange getRange() {
		return range;
	}

	private void setMin(double min) {
		this.min = min;
	}

	private void setMax(double max) {
		this.max = max;
	}

	private void setN(long n) {
		this.n = n;
	}

	private void setSum(double sum) {
		this.sum = sum;
	}

	private void setSumOfSquares(double sumOfSquares) {
		this.sumOfSquares = sumOfSquares;
	}

	private void setRange(TimeRange range) {
		this.range = range;
	}

	private void setHisto(SparseHistogram histo) {
		this.histo = histo;
	}

	private void setDataPoint(IDataPoint dataPoint) {
		this.dataPoint = dataPoint;
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeLong(serialVersionUID);
		out.writeDouble(min);
		out.writeDouble(max);
		out.writeLong(n);
		out.writeDouble(sum);
		out.writeDouble(sumOfSquares);
		out.writeObject(range);
		out.writeObject(histo);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// The leading long picks the layout; any value other than the two known UIDs is rejected
		// before other fields are read.
		long version = in.readLong();
		if (version == SERIAL_VERSION_UID_WITH_STDDEV) {
			readExternalWithStddev(in);
			return;
		}
		else if (version != serialVersionUID) {
			throw new IllegalStateException("Unable to deserialize GaugeMetricValue; unexpected serialVersionUID");
		}

		min = in.readDouble();
		max = in.readDouble();
		n = in.readLong();
		sum = in.readDouble();
		sumOfSquares = in.readDouble();
		range = (TimeRange) in.readObject();
		histo = (SparseHistogram) in.readObject();
	}

	/**
	 * Writes the older layout, with mean and standard deviation in place of sum of squares, for
	 * readExternalWithStddev to read back.
	 */
	static void writeExternalWithStdDev(ObjectOutput out, double mean, double stdDev, double min, double max, long n, double sum, TimeRange range, SparseHistogram histo) throws IOException {
		out.writeLong(SERIAL_VERSION_UID_WITH_STDDEV);
		out.writeDouble(mean);
		out.writeDouble(stdDev);
		out.writeDouble(min);
		out.writeDouble(max);
		out.writeLong(n);
		out.writeDouble(sum);
		out.writeObject(range);
		out.writeObject(histo);
	}

	private void readExternalWithStddev(ObjectInput in) throws IOException, ClassNotFoundException {
		// Need to convert standard deviation to sum of squares
		// Standard deviation = sqrt((sum of squares - (sum^2)/n) / (n - 1))
		// sum of squares =  (standardDeviation^2 * (n - 1)) + sum^2 / n
		in.readDouble(); // mean, not needed
		double stdDev = in.readDouble();
		double variance = stdDev * stdDev;
		min = in.readDouble();
		max = in.readDouble();
		n = in.readLong();
		sum = in.readDouble();
		// Inverts the sample standard deviation formula: stdDev 2, n 5 and sum 20 give 4 * 4 + 400
		// / 5 = 96. With n of 1 the result is sum squared, and with n of 0 the division gives NaN.
		sumOfSquares = variance * (n - 1) + sum * sum / n;
		range = (TimeRange) in.readObject();
		histo = (SparseHistogram) in.readObject();
	}


}
