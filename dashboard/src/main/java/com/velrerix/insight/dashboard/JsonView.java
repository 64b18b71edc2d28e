/*
 * A Spring MVC view that serializes the model map with a Jackson ObjectMapper, each model
 * attribute becoming a field of one JSON object.
 */
package com.velrerix.insight.dashboard;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.web.servlet.view.AbstractView;

/**
 * Renders the whole model as one JSON object.
 */
public class JsonView extends AbstractView {
    private final ObjectMapper mapper = new ObjectMapper();

    public JsonView() {
        setContentType("application/json;charset=UTF-8");
    }

    @Override
    protected void renderMergedOutputModel(Map<String, Object> model, HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The content type stored by the constructor is applied to the response here, before the
        // model is written straight to its output stream.
        response.setContentType(getContentType());
        mapper.writeValue(response.getOutputStream(), model);
    }
}
