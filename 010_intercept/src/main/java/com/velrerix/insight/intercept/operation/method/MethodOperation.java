/*
 * Records an intercepted method call by holding its join point breakdown transiently. On first
 * finalization, the breakdown's arguments are formatted into strings and its method string is
 * copied, so both survive serialization while the breakdown does not. The argument and
 * method-string accessors trigger that finalization on demand under the shared finalize lock.
 * Without an explicit label, the label is the short class name plus '#' plus the source location's
 * method name.
 */
package com.velrerix.insight.intercept.operation.method;

import com.velrerix.insight.intercept.operation.BasicOperation;
import com.velrerix.insight.intercept.operation.OperationType;
import com.velrerix.insight.util.StringFormatterUtils;
import com.velrerix.insight.util.StringUtil;

public class MethodOperation extends BasicOperation{
    private static final long serialVersionUID = -4660691444412759231L;
    /**
     * After deserialization this is null; readResolve marks construction finalized, so
     * finalizeConstructionInternal, which dereferences it, is not run again.
     */
    private transient JoinPointBreakDown breakDown;
    private String label;
	private String[] argumentsAsString;
	private String methodString;
	
	public MethodOperation(JoinPointBreakDown jpb) {
		super(jpb.getSourceLocation());
		this.breakDown=jpb;
	}

	public MethodOperation(String label, JoinPointBreakDown jpb) {
		super(jpb.getSourceLocation());
		this.label=label;
		this.breakDown=jpb;
	}

	public String[] getArguments() {
		synchronized(getFinalizeLock())
		{
			finalizeIfNecessary();
			return argumentsAsString;
		}
	}
	
	@Override
	protected void finalizeConstructionInternal() {
		super.finalizeConstructionInternal();
		Object args[]=breakDown.getArgs();
		int argumentSize=args.length;
		argumentsAsString=new String[argumentSize];
		for(int i=0;i<argumentSize;i++)
		{
			argumentsAsString[i]=StringFormatterUtils.formatObject(args[i]);
		}
		methodString=breakDown.getMethodString();
	}



	public String getLabel() {
		return (this.label==null) ? getShortClassName()+"#"+getSourceCodeLocation().getMethodName()
				: label;
	}

	public String getShortClassName() {
		return StringUtil.subStringAfterLast(getClassName(), new char[]{'.','$'});
	}
	
	public String getClassName() {
		return getSourceCodeLocation().getClassName() ;
	}
	
	public String getMethodString() {
		super.finalizeIfNecessary();
		synchronized(getFinalizeLock()) {
			return methodString;
		}
	}

	public OperationType getType() {
		return OperationType.METHOD;
	}
	

	protected Object  writeReplace() {
		return super.writeReplace();
	}
	
	protected Object readResolve() {
		return super.readResolve();
	}
}
