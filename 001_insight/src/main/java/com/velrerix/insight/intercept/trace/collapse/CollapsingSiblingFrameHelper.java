package com.velrerix.insight.intercept.trace.collapse;

import com.velrerix.insight.intercept.operation.Operation;
import com.velrerix.insight.intercept.operation.OperationType;
import com.velrerix.insight.intercept.operation.SourceCodeLocation;
import com.velrerix.insight.intercept.trace.Frame;
import com.velrerix.insight.util.ListUtil;
import com.velrerix.insight.util.ObjectUtil;

import java.util.List;

/**
 * This class will collapse an instance of the same type of operation,
 * not where the operations happen to be of the same type
 */
final class CollapsingSiblingFrameHelper extends AbstractCollapsingFrameHelper implements CollapsingFrameHelper {
	private static final CollapsingSiblingFrameHelper	INSTANCE=new CollapsingSiblingFrameHelper();
	
	private CollapsingSiblingFrameHelper () {
		// singleton - use getInstance()
	}
	
	public static CollapsingSiblingFrameHelper getInstance () {
		return INSTANCE;
	}
	
	/*
	 * @see com.velrerix.insight.intercept.trace.collapse.CollapsingFrameHelperFactory
	 */
	@Override
	public boolean shouldCollapse(final Frame currentFrame) {
		Frame	parentFrame=currentFrame.getParent(), lastChildFrame=null;
		List<Frame>	children=parentFrame.getChildren();
		// With one child the current frame has no preceding sibling to compare to.
		if (ListUtil.size(children) < 2) {	// need at least 2 to decide
			return false;
		}
		
		// NOTE: we have already added the current frame
		lastChildFrame = children.get(children.size() - 2);
		Operation	lastChildOperation=lastChildFrame.getOperation(),
					currentOperation=currentFrame.getOperation();
		// A run continues if the previous sibling was already collapsed, or if it is a leaf with
		// the same source location and operation type; a previous sibling with children never
		// starts a new run.
		return isFrameCollapsed(lastChildFrame, currentFrame) ||
				((ListUtil.size(lastChildFrame.getChildren()) == 0) && isSameSibling(lastChildOperation, currentOperation));
	}

	// Check if current frame is actually an instance of the last child frame
	private boolean isSameSibling (Operation lastChildOperation, Operation currentOperation) {
		SourceCodeLocation	lastLocation=lastChildOperation.getSourceCodeLocation(),
							currentLocation=currentOperation.getSourceCodeLocation();
		OperationType		lastOpType=lastChildOperation.getType(),
							currOpType=currentOperation.getType();
		return ObjectUtil.typedEquals(lastLocation, currentLocation) && ObjectUtil.typedEquals(lastOpType, currOpType);
	}
}
