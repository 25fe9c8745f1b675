/*
 * Maps NoHTMLScriptAllowedException raised by any controller to an HTTP 400 whose body is an
 * ApiError with a fixed message, a fixed debug text and the exception. Highest precedence orders
 * this advice ahead of other controller advice.
 */
package com.mivirel.reporting.web.exception;

import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.servlet.mvc.method.annotation.ResponseEntityExceptionHandler;

@Order(Ordered.HIGHEST_PRECEDENCE)
@ControllerAdvice
public class RestExceptionHandler extends ResponseEntityExceptionHandler {
	
	@ExceptionHandler(NoHTMLScriptAllowedException.class)
    protected ResponseEntity<Object> handleNoHTMLScriptAllowed(NoHTMLScriptAllowedException ex) {
        ApiError apiError = new ApiError("No HTML script is allowed", ex);
        apiError.setDebugMessage("Someone is trying to add HTML scripts");
        return new ResponseEntity<Object>(apiError, HttpStatus.BAD_REQUEST);
    }

}
