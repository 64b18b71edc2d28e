package com.velrerix.insight.bootstrap.generic.lifecycle;

import com.velrerix.insight.AbstractLoadingAspect;
import com.velrerix.insight.Insight;
import com.velrerix.insight.InsightAgentClassloadingHelper;
import com.velrerix.insight.InsightAgentClassloadingHelper.LifecycleEvent;
import com.velrerix.insight.bootstrap.util.GenericServerUtils;
import com.velrerix.insight.collection.OperationCollector;
import com.velrerix.insight.intercept.InterceptConfiguration;
import com.velrerix.insight.intercept.application.ApplicationName;
import com.velrerix.insight.intercept.operation.Operation;
import com.velrerix.insight.intercept.operation.OperationType;
import com.velrerix.insight.intercept.trace.FrameBuilder;

import javax.servlet.ServletContext;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.annotation.SuppressAjWarnings;

/**
 * Traces the deployment and undeployment of each application as one operation, and tells the
 * lifecycle listeners when an application's context starts and when its class loader is about
 * to go.
 */
@Aspect
public abstract class AbstractCoarseGrainedApplicationLifecycleCollectionAspect extends AbstractLoadingAspect {
    public static final OperationType LIFECYCLE = OperationType.valueOf("lifecycle");

    private final FrameBuilder frameBuilder = InterceptConfiguration.getInstance().getFrameBuilder();
    private final OperationCollector collector = new OperationCollector();

    /**
     * The pointcuts are left empty here; a concrete subclass gives their expressions.
     */
    @Pointcut("")
    public abstract void deploy();

    @Pointcut("")
    public abstract void undeploy();

    @Pointcut("")
    public abstract void beforeApplicationClassLoaderUnbound();

    @Pointcut(value = "", argNames = "ctx")
    public abstract void contextInitialized(ServletContext ctx);

    /**
     * Evaluated at each join point, so switching the agent off stops collection and notifications
     * at once.
     */
    @Pointcut("if()")
    public static boolean enabled() {
        return isInsightEnabled();
    }

    public static boolean isInsightEnabled() {
        return Insight.getInstance().isInsightEnabled();
    }

    protected FrameBuilder getFrameBuilder() {
        return frameBuilder;
    }

    @SuppressAjWarnings("adviceDidNotMatch")
    @Around("deploy() && enabled()")
    public Object aroundDeploy(ProceedingJoinPoint jp) throws Throwable {
        // doBeforeDeploy runs before the deployment proceeds, so a hint it sets names the
        // application while the container deploys it.
        return collectLifecycle(jp, doBeforeDeploy(jp));
    }

    @SuppressAjWarnings("adviceDidNotMatch")
    @Around("undeploy() && enabled()")
    public Object aroundUndeploy(ProceedingJoinPoint jp) throws Throwable {
        // named by the subclass as a deployment is: the container's thread may run with no loader of it
        Operation op = doBeforeDeploy(jp);
        // Replaces the "start" event that doBeforeDeploy set, before collectLifecycle builds the
        // label from it.
        op.put("event", "stop");
        return collectLifecycle(jp, op);
    }

    @SuppressAjWarnings("adviceDidNotMatch")
    @AfterReturning(pointcut = "contextInitialized(ctx) && enabled()", argNames = "ctx")
    public void afterContextInitialized(ServletContext ctx) {
        // After returning only: a context whose initialization throws sends no START.
        notifyLifecycle(GenericServerUtils.makeLabel(ctx), LifecycleEvent.START);
    }

    @SuppressAjWarnings("adviceDidNotMatch")
    @Before("beforeApplicationClassLoaderUnbound() && enabled()")
    public void beforeClassLoaderUnbound(JoinPoint jp) {
        // The target is used only in the log line; the event goes to the application the current
        // thread resolves to.
        notifyLifecycle(String.valueOf(jp.getTarget()), LifecycleEvent.SHUTDOWN);
    }

    /**
     * Subclasses may name the application being deployed by the "applicationName" hint, which the
     * class loader the deployment creates then takes.
     * @return The operation of the deployment - not entered yet
     */
    protected Operation doBeforeDeploy(JoinPoint jp) {
        return createOperation("start");
    }

    private static Operation createOperation(String event) {
        Operation op = new Operation().type(LIFECYCLE);
        op.put("event", event);
        return op;
    }

    /**
     * The label names the application, e.g. "Application Lifecycle: start localhost/shop", or the
     * container's object for it when the application is not known.
     */
    private Object collectLifecycle(ProceedingJoinPoint jp, Operation op) throws Throwable {
        ApplicationName app = currentApplicationName();
        String application = ApplicationName.UNKOWN_APPLICATION.equals(app) ? String.valueOf(jp.getTarget()) : app.getFormatted();
        // The label takes the event as it stands now, so an undeployment reads "Application
        // Lifecycle: stop localhost/catalog".
        op.label("Application Lifecycle: " + op.get("event") + " " + application).put("application", application);
        collector.enter(op);
        Object result;
        try {
            result = jp.proceed();
        } catch (Throwable t) {
            collector.exitAbnormal(t);
            throw t;
        }
        // Outside the try, so an exception from exitNormal() is never recorded as the deployment's
        // failure.
        collector.exitNormal();
        return result;
    }

    private void notifyLifecycle(String source, LifecycleEvent event) {
        ApplicationName app = currentApplicationName();
        _logger.info("notifyLifecycle(" + source + ")[" + event + "] " + app);
        InsightAgentClassloadingHelper.getInstance().notifyApplicationLifecycle(app, event);
    }

    /**
     * @return The application of the deployment under way on this thread, else the one whose class
     * loader the thread runs with
     */
    private ApplicationName currentApplicationName() {
        // The deployment's hint comes first, as the thread may not yet run with the application's
        // loader.
        ApplicationName app = frameBuilder.getHint("applicationName", ApplicationName.class);
        return (app != null) ? app : GenericServerUtils.currentApplicationName(Thread.currentThread().getContextClassLoader());
    }
}
