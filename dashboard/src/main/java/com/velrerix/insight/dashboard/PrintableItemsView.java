/*
 * Renders a list of item maps as plain UTF-8 text. It reads the list stored under "items" in the
 * model and writes one line per item: the id, " = ", the value, and the notes in parentheses when
 * there are any.
 */
package com.velrerix.insight.dashboard;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.view.AbstractView;

/**
 * Prints the model's "items" (maps of id, value and optional notes) as plain text, one a line.
 */
public class PrintableItemsView extends AbstractView {
    public PrintableItemsView() {
        // The constructor sets the content type once. Each render copies it onto the response.
        setContentType("text/plain;charset=UTF-8");
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void renderMergedOutputModel(Map<String, Object> model, HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The type is set before getWriter is called, so the writer encodes in the UTF-8 charset
        // named here.
        response.setContentType(getContentType());
        PrintWriter out = response.getWriter();
        // The model must hold a list under "items". If the key is absent, the loop fails on the
        // null list.
        for (Map<String, String> item : (List<Map<String, String>>) model.get("items")) {
            String notes = item.get("notes");
            // For example, id "jvm/uptime" with value "12" prints "jvm/uptime = 12", and adding
            // notes "ms" prints "jvm/uptime = 12  (ms)". A missing id or value prints as "null"
            // through string concatenation.
            out.println(item.get("id") + " = " + item.get("value") + ((notes == null) ? "" : "  (" + notes + ")"));
        }
    }
}
