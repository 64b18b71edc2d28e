/*
 * Before Spring's hidden-HTTP-method handling runs, assigns a default character encoding to a
 * request that has none, but only when its method is in a configured set and its content type
 * contains a configured fragment and carries no charset parameter of its own. The method and
 * content-type lists are configured as comma-separated strings and parsed into case-insensitive
 * sets. The encoding is stripped of whitespace and must not be blank. Whatever the outcome, the
 * finally block passes the request on to the superclass.
 */
package com.velrerix.insight.spring;

import com.velrerix.insight.util.ListUtil;
import com.velrerix.insight.util.StringUtil;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.util.Assert;
import org.springframework.util.StringUtils;
import org.springframework.web.filter.HiddenHttpMethodFilter;

/**
  * A {@link HiddenHttpMethodFilter} which ensures that {@link HttpServletRequest#getCharacterEncoding()}
  * returns a non-null result even in case of POST-emulation of HTTP methods. The reason is that
  * {@link #doFilterInternal(HttpServletRequest, HttpServletResponse, FilterChain)} attempts
  * to access this value, but unless the "content-type" is marked as 
  * {@code x-www-form-urlencoded} it returns null (the relevant code in {@code HiddenHttpMethodFilter}
  * is {@code if ("POST".equals(request.getMethod()) && request.getCharacterEncoding() == null)}
  * 
  * @see HttpServletRequest#setCharacterEncoding(String)
 */
public class SetHiddenMethodCharsetFilter extends HiddenHttpMethodFilter {

	public static final String  DEFAULT_ENCODING="UTF-8";
	private String encoding=DEFAULT_ENCODING;
	public String getEncoding() { return encoding; }
	public void setEncoding(String value) {
		// trimAllWhitespace removes interior whitespace as well as surrounding whitespace, so "
		// UTF-8 " becomes "UTF-8". On a blank value Assert.hasText throws IllegalArgumentException
		// and the previous encoding is kept.
		String pureValue=StringUtils.trimAllWhitespace(value);
		Assert.hasText(pureValue, "No encoding specified");
		this.encoding=pureValue;
	}

	public static final String  DEFAULT_METHOD="POST";
	/**
	 * The default singleton matches case-sensitively, unlike the case-insensitive sets that
	 * setMethods builds, so "post" does not match the default.
	 */
	private Collection<String> methods=Collections.singleton(DEFAULT_METHOD);
	public String getMethods() {
		return StringUtil.implode(methods, ",");
	}
	public void setMethods(String value) {
		// A null or empty value yields an empty set, after which no method matches and the filter
		// never sets an encoding.
		methods=Collections.unmodifiableCollection(createParamsList(value));
	}
	
	public static final String  DEFAULT_CONTENT="x-www-form-urlencoded";
	private Collection<String> contents=Collections.singleton(DEFAULT_CONTENT);
	public String getContentTypes() {
		return StringUtil.implode(contents, ",");
	}

	public void setContentTypes(String value) {
		contents = Collections.unmodifiableCollection(createParamsList(value));
	}

	public SetHiddenMethodCharsetFilter() {
		super();
	}
	
	/*
	 * @see org.springframework.web.filter.HiddenHttpMethodFilter#doFilterInternal(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, javax.servlet.FilterChain)
	 */
	@Override
	protected void doFilterInternal(HttpServletRequest request,
			HttpServletResponse response, FilterChain filterChain)
			throws ServletException, IOException {
		// Each early return below still runs the finally block, so the request always continues
		// through the superclass filter.
		try {
			final String charset = request.getCharacterEncoding();
			if (StringUtils.hasText(charset)) {
            // nothing to do
				return;
			}
			
			String  	    method=request.getMethod();
			if ((StringUtil.isEmpty(method)) || (!methods.contains(method))) {
            // nothing to do
				return;
			}
			
			String          contentType=request.getContentType();
			// A content type that already names a charset is left unchanged.
			if ((StringUtil.isEmpty(contentType)) || (contentType.indexOf("charset=") >= 0)) {
            // nothing to do
				return;
			}
		
			// This is a substring match, so "application/x-www-form-urlencoded" matches the
			// default fragment. The first matching fragment sets the encoding and ends the loop.
			for (String typeVal : contents) {
				if (contentType.contains(typeVal)) {
     			   request.setCharacterEncoding(getEncoding());
     			   return;
				}
			}
		} finally {
		   super.doFilterInternal(request, response, filterChain);
		}
	}

	/**
	 * For example, " POST , put,post" gives {POST, put}. The case-insensitive TreeSet keeps the
	 * first spelling it sees and iterates in alphabetical order, ignoring case.
	 */
	static final Set<String> createParamsList(String paramValue) {
		if (StringUtil.isEmpty(paramValue)) {
			return Collections.emptySet();
		}
    
		Collection<String>  vals=StringUtil.explode(paramValue, ",");
		if (ListUtil.size(vals) <= 0) {
			return Collections.emptySet();
		}
    
		Set<String> result=new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		for (String v : vals) {
			String    tv=StringUtils.trimAllWhitespace(v);
			if (StringUtil.isEmpty(tv)) {
				continue;
			}
		
			// A value that differs only in case from one already added is dropped.
			if (!result.add(tv)) {
				continue;
			}
		}
    	
		return result;
	}
}
