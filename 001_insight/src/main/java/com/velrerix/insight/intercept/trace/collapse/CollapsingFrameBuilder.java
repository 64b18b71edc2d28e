package com.velrerix.insight.intercept.trace.collapse;

import com.velrerix.insight.intercept.operation.Operation;
import com.velrerix.insight.intercept.operation.OperationType;
import com.velrerix.insight.intercept.trace.Frame;
import com.velrerix.insight.intercept.trace.FrameBuilder;
import com.velrerix.insight.intercept.trace.StopWatchFrame;
import com.velrerix.insight.util.ListUtil;
import com.velrerix.insight.util.MathUtil;
import com.velrerix.insight.util.ObjectUtil;
import com.velrerix.insight.util.time.TimeRange;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A decorator for a {@link FrameBuilder} that collapses a frame that is
 * repeated more than a given number of times. It does this by keeping an
 * invocation count for the last operation. If the current operation is of the
 * same type as the last operation then it increments the invocation count and
 * prunes the previous frame of the trace (i.e. when it completes the execution
 * of the current frame). If the invocation count reaches (and surpasses) a
 * given threshold then it starts to maintain a single frame repesenting the
 * execution of all these operations.
 */
public final class CollapsingFrameBuilder implements FrameBuilder {
	/**
	 * Name of the informational hint that keeps track of the number of collapsed
	 * frames
	 */
	public static final String  COLLAPSED_INVOCATIONS_COUNT="collapsed-invocations";
		/**
		 * Name of the {@link OperationType} used to mark a collapsed frame
		 */
		public static final String 	COLLAPSED_OPERATION_TYPE_KEY="collapsed-operation-type";
			/**
			 * The {@link OperationType} used to mark a collapsed frame
			 */
			public static final OperationType	COLLAPSED_OPERATION_TYPE=OperationType.valueOf("collapsed_operation");

		/**
		 * Name of information key that documents the purpose of this operation
		 */
		public static final String	COLLAPSED_OPERATION_DESC_KEY="collapsed-operation-desc";

			/**
			 * Value of information key that documents the purpose of this operation
			 */
			public static final String	COLLAPSED_OPERATION_DESC="The following operation is a collapsed representation of the matching operation";
		/**
		 * Name of information key that explains how to change the threshold for
		 * collapsing frames
		 */
		public static final String	COLLAPSED_OPERATION_HELP_KEY="collapsed-operation-help",
		/**
		 * Value of above information key
		 */
									COLLAPSED_OPERATION_HELP="To change the threshould for frame collapsing edit the insight.collapsing-frame-builder.threshold property in insight.properties file";
	private final FrameBuilder	frameBuilder;
	private final long			hashSeed;
	
	/**
	 * Number of allowed frame repetitions before we collapse them
	 */
	public static final int		DEFAULT_COLLAPSE_THRESHOLD=5;
	
	public static CollapsingFrameBuilder withFrameBuilder(FrameBuilder frameBuilder) {
		return new CollapsingFrameBuilder(frameBuilder);
	}
	
	CollapsingFrameBuilder (FrameBuilder frameBuilder) {
		if (null == (this.frameBuilder=frameBuilder)) {
			throw new IllegalStateException("A frame builder is required");
		}
		
		hashSeed = System.nanoTime() + Math.round(Math.random() * Integer.MAX_VALUE);
	}

	@Override
	public void enter(Operation operation) {
		// this method acts entirely as a passthorugh
		frameBuilder.enter(operation);
	}

	@Override
	public Frame exit() {
		// A threshold of zero or less turns collapsing off, so the builder acts as a plain
		// passthrough.
		if (getCollapsedThreshold() <= 0) {
			return frameBuilder.exit();
		}

		// NOTE !!! we exit the frame BEFORE checking for collapsing
		Frame	currentFrame=frameBuilder.exit(),
				parentFrame=(null == currentFrame) ? null : currentFrame.getParent();
		// A frame with no parent is the root and is never collapsed, since there are no siblings
		// to compare against.
		if (null == parentFrame) { // this can happen if root node
			return currentFrame;
		}

		Operation	currentOperation=currentFrame.getOperation();
		OperationType	currentOperationType=currentOperation.getType();
		/*
		 * Decide which frames are candidates for collapsing using the default
		 * algorithm which is potentially oveerriden by operation type
		 */
		collapseIfRequired(currentFrame, parentFrame, currentOperationType);
		
		return currentFrame;
	}

	@Override
	public void discard(Frame frame) {
		frameBuilder.discard(frame);
	}

    @Override
    public Frame peekFrame() {
        return frameBuilder.peekFrame();
    }

	@Override
	public Operation peek() {
		return frameBuilder.peek();
	}

	@Override
	public void dump() {
		frameBuilder.dump();
	}

	@Override
	public void setHint(String hint, Object value) {
		frameBuilder.setHint(hint, value);
	}

	@Override
	public void setHintIfRoot(String hint, Object value) {
		frameBuilder.setHintIfRoot(hint, value);
	}

	@Override
	public Object getHint(String hint) {
		return frameBuilder.getHint(hint);
	}

	@Override
	public <T> T getHint(String hint, Class<T> type) {
		return frameBuilder.getHint(hint, type);
	}

	@Override
	public boolean isFrameInTrace(Frame frame) {
		return frameBuilder.isFrameInTrace(frame);
	}

	@Override
	public boolean isCurrentRootFrame(Frame frame) {
		return frameBuilder.isCurrentRootFrame(frame);
	}

	@Override
	public long getFrameCount() {
		return frameBuilder.getFrameCount();
	}

	@Override
	public boolean equals(Object obj) {
		return super.equals(obj);
	}

	@Override
	public int hashCode() {
		return super.hashCode() + ObjectUtil.hashCode(frameBuilder) + MathUtil.hashValue(hashSeed);
	}

	@Override
	public String toString() {
		return super.toString() + ": threshold=" + getCollapsedThreshold();
	}

	/**
	 * Any frame that does not qualify resets the run count, so only consecutive matching siblings
	 * accumulate toward the threshold.
	 */
	private void collapseIfRequired (Frame currentFrame, Frame parentFrame, OperationType currentOperationType) {
		// check if we need to collapse the current operation
		if (shouldCollapse(currentFrame)) {
			/*
			 * NOTE: we update the count but do not enforce the check since
			 * this may be a new frame that has not yet reached the threshold
			 */
			int	updateInvocationCount=updateInvocationCount();
			
			/*
			 * If not reached the threshold then do nothing
			 */
			if (updateInvocationCount <= getCollapsedThreshold()) {
				// With the default threshold of 5, counts 2 through 5 keep every frame; collapsing
				// starts when the count reaches 6.
				return;
			}
			
			// find the frame that represents all the collapsed ones
			Frame	lastChildFrame=getFirstCollapsedFrame(parentFrame, updateInvocationCount);
			// The surviving frame is retyped as a collapsed operation and records the running
			// count, so the count is overwritten on each further repetition.
			updateOperation(lastChildFrame.getOperation(), currentOperationType, updateInvocationCount);
			// The surviving frame's range is stretched to end where the current frame ends, so it
			// spans the whole run.
			updateTimeRange(lastChildFrame, currentFrame);
			
			// discard the CURRENT frame
			frameBuilder.discard(currentFrame);
		} else {
			resetInvocationCount();
		}
	}
	
	// delegates the check to the appropriate helper based on the operation type
	private boolean shouldCollapse (Frame currentFrame) {
		Operation	currentOperation=currentFrame.getOperation();
		OperationType	currentOperationType=currentOperation.getType();
		CollapsingFrameHelper	helper=CollapsingFrameHelperFactory.getInstance().get(currentOperationType);
		return helper.shouldCollapse(currentFrame);
	}
		
	// finds the frame into which the repeated frames are collapsed
	private Frame getFirstCollapsedFrame (Frame parentFrame, int invocationCount) {
			// need to discard preceeding frames
		List<Frame>	children=parentFrame.getChildren();
		// shouldCollapse already required two children, so fewer here means the tree changed
		// underneath us.
		if (ListUtil.size(children) < 2) {
			throw new IllegalStateException("parent frame must have at least 2 children at this point");
		}
		
		/*
		 * NOTE !!! when threshould reached for first time collapsed frame is
		 * the one just before last in the hierarchy, but after then the last
		 * frame becomes the collapsed one. To make things simpler we need to
		 * remove all the last frames, and then the last frame becomes the
		 * collapsed one.
		 */
		if (invocationCount == (1 + getCollapsedThreshold())) {

			// Index of the earliest repeated frame, taken before any discard shrinks the list:
			// e.g. 10 children and count 6 gives index 4, the first of the six in a row.
			final int	availableCollapsedIndex=children.size() - invocationCount;
			List<Frame>	discardedFrames=new ArrayList<Frame>();
			// Collects the last count-1 children (newest first); the earliest one stays and
			// becomes the collapsed frame.
			for (int index=0; index < (invocationCount - 1); index++) {
				Frame	childFrame=children.get(children.size() - (1 + index));
				discardedFrames.add(childFrame);
			}
			
			// NOTE: we first discard ALL frames and then check ALL frames are actually gone
			for (Frame childFrame : discardedFrames) {
				// Discarding is done in a separate pass so the list is not modified while indices
				// into it are still being read.
				frameBuilder.discard(childFrame);
			}

			// The children list is checked after discarding because a delegate that ignores
			// discard would otherwise leave duplicates and a wrong collapsed index.
			for (Frame childFrame : discardedFrames) {
				if (children.contains(childFrame)) {
					throw new IllegalStateException("current frame builder doesn't support frame discarding " + frameBuilder.getClass());
				}
			}
			
			// now the last frame is the one to collapse to
			return children.get(availableCollapsedIndex);
		}
		
		// On later repetitions the current frame is still the last child, so the already-collapsed
		// frame sits just before it.
		Frame	lastChildFrame=children.get(children.size() - 2);
		return lastChildFrame;
	}
	
	private int getCollapsedThreshold () {
		return CollapsingFrameBuilderUpdateListener.getInstance().getThreshold();
	}
	
	private void updateTimeRange (Frame lastFrame, Frame currentFrame) {
		// Only a StopWatchFrame has a settable range; other frame types keep their original
		// timing.
		if (lastFrame instanceof StopWatchFrame) {
			StopWatchFrame	stopwatch=(StopWatchFrame) lastFrame;
			TimeRange	range=stopwatch.getRange();
			stopwatch.setRange(new TimeRange(range.getStart(), currentFrame.getRange().getEnd()));
		}
	}
	
	private void resetInvocationCount () {
		frameBuilder.setHint(COLLAPSED_INVOCATIONS_COUNT, null);
	}
	
	/**
	 * The count lives in a builder hint, so it follows the delegate's hint scope rather than this
	 * decorator. A fresh counter starts at 1 and is incremented at once, so the first match
	 * returns 2, counting both the previous sibling and the current frame.
	 */
	private int updateInvocationCount () {
		AtomicInteger	invocationCount=frameBuilder.getHint(COLLAPSED_INVOCATIONS_COUNT, AtomicInteger.class);
		if (null == invocationCount) {
			invocationCount = new AtomicInteger(1);
			frameBuilder.setHint(COLLAPSED_INVOCATIONS_COUNT, invocationCount);
		}
		
		return invocationCount.incrementAndGet();
	}
	
	private void updateOperation (Operation lastOperation, OperationType currentOperationType, long invocationCount) {
		// mark the operation as collapsed and document it
		lastOperation.type(COLLAPSED_OPERATION_TYPE)
						.put(COLLAPSED_OPERATION_TYPE_KEY, currentOperationType.getName())
						.put(COLLAPSED_INVOCATIONS_COUNT, invocationCount)
						.put(COLLAPSED_OPERATION_DESC_KEY, COLLAPSED_OPERATION_DESC)
						.put(COLLAPSED_OPERATION_HELP_KEY, COLLAPSED_OPERATION_HELP)
						;
	}
}
