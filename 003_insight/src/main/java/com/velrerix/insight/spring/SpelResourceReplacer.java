/*
 * Wraps another Spring Resource and, when its stream is read, treats the whole UTF-8 text as a
 * SpEL template: each #{...} expression is evaluated and the result is returned as a new UTF-8
 * stream. Expressions reach container beans by @name through the bean factory, and @this resolves
 * to this replacer, so a template can call source('path') to inline another resource. That inlined
 * resource is evaluated the same way, with the same factory and context. The wrapped resource must
 * be set before any other call.
 */
package com.velrerix.insight.spring;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.expression.BeanFactoryResolver;
import org.springframework.core.io.Resource;
import org.springframework.expression.AccessException;
import org.springframework.expression.BeanResolver;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.Expression;
import org.springframework.expression.common.TemplateParserContext;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;

public class SpelResourceReplacer implements Resource,InitializingBean, ApplicationContextAware, BeanFactoryAware{
	private Resource resource;
	private BeanFactory fact;
	/**
	 * Used only by source to turn a path into a Resource.
	 */
	private ApplicationContext ctx;
	
	
	public SpelResourceReplacer(){
		
	}
	
	/**
	 * Lets source build a nested replacer that shares this factory and context without going
	 * through the container callbacks.
	 */
	public SpelResourceReplacer(BeanFactory fact, ApplicationContext ctx){
		this.fact=fact;
		this.ctx=ctx;
	}
	
	@Override
	public void setApplicationContext(ApplicationContext appCtx) {
		this.ctx=appCtx;
	}
	
	@Override
	public void setBeanFactory(BeanFactory beanFactory) {
		this.fact=beanFactory;
	}
	
	@Override
	public void afterPropertiesSet() {
		// Every delegating method dereferences resource, so a missing value is reported here at
		// startup instead of later as a null pointer.
		if (resource == null) {
           throw new IllegalArgumentException("property [resource] is required");
        }
	}

	public void setResource(Resource resource) {
        this.resource = resource;
    }
	
	@Override
	public boolean exists() {
		return resource.exists();
	}

	@Override
	public boolean isReadable() {
		return resource.isReadable();
	}

	@Override
	public boolean isOpen() {
		return resource.isOpen();
	}

	@Override
	public URL getURL() throws IOException {
		return resource.getURL();
	}

	@Override
	public URI getURI() throws IOException {
		return resource.getURI();
	}

	@Override
	public File getFile() throws IOException {
		return resource.getFile();
	}

	/**
	 * Reports the length of the raw template, not of the evaluated text that getInputStream
	 * returns.
	 */
	@Override
	public long contentLength() throws IOException {
		return resource.contentLength();
	}

	@Override
	public long lastModified() throws IOException {
		return resource.lastModified();
	}

	@Override
	public Resource createRelative(String relativePath) throws IOException {
		return resource.createRelative(relativePath);
	}

	@Override
	public String getFilename() {
		return resource.getFilename();
	}

	@Override
	public String getDescription() {
		return resource.getDescription();
	}

	public InputStream getInputStream() throws IOException{
		 // The template is read and evaluated again on every call, so each stream reflects the
		 // bean state at that moment.
		 String input=readAllBytes(resource);
		 String replaced=evaluateSpel(input);
		 return new ByteArrayInputStream(replaced.getBytes("UTF-8"));
	}


	private String readAllBytes(Resource resource) throws IOException {
		InputStream is=resource.getInputStream();
		try {
			return readAllBytes(is);
		}
		finally{
			try{
				is.close();
			}catch(IOException e){
				//swallow
			}
		}
	}
	
	String readAllBytes(InputStream stream) throws IOException {
		// The reader is not closed here; the caller owns and closes the underlying stream.
		InputStreamReader reader= new InputStreamReader(stream, "UTF-8");
		char[] buf=new char[1024];
		StringBuilder out= new StringBuilder();
		int n;
		while((n=reader.read(buf))!=-1){
			out.append(buf, 0, n);
		}
		return out.toString();
	}
	
	String getReplacedText() throws IOException{
		return evaluateSpel(readAllBytes(resource));
	}
	
	private String evaluateSpel(String in) {
		StandardEvaluationContext ctx = new StandardEvaluationContext();
		// Wrapping the factory resolver lets the name this be intercepted before any bean lookup.
		ctx.setBeanResolver(new ThisBeanResolver(new BeanFactoryResolver(fact)));
		SpelExpressionParser parser = new SpelExpressionParser();
		Expression expr = parser.parseExpression(in,  new TemplateParserContext());
		
		// Text with no #{...} markers comes back unchanged as a literal.
		return expr.getValue(ctx).toString();
	}
	
    public String source(String resource) {
		SpelResourceReplacer subReplacer= new SpelResourceReplacer(fact, ctx);
		// The path is resolved by the application context, so its location prefixes and
		// relative-path rules apply.
		Resource subResource=ctx.getResource(resource);
		subReplacer.setResource(subResource);
		subReplacer.afterPropertiesSet();
		try {
			return subReplacer.getReplacedText();
		} catch (IOException e) {
			// The checked exception is wrapped as unchecked so it can leave the method while an
			// expression is being evaluated.
			throw new RuntimeException(e); //TODO: better wrap?
		}
	}
    
    private class ThisBeanResolver implements BeanResolver{
	    private BeanResolver delegate;
	    public ThisBeanResolver(BeanResolver delegate) {
	    	this.delegate=delegate;
	    }
	
		@Override
		public Object resolve(EvaluationContext context, String beanName)
				throws AccessException {
			// The match is exact and case-sensitive, e.g. #{@this.source('classpath:part.txt')};
			// any other name goes to the bean factory.
			if(beanName.equals("this")){
				return SpelResourceReplacer.this;
			}
			return delegate.resolve(context, beanName);
		}
    	
    }
}
