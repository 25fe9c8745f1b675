/*
 * Controller advice that answers any UnauthorisedFileDownloadException with a redirect to
 * /unauthorized instead of an error page; the exception's message is not passed on to that page.
 */
package com.mivirel.reporting.web.exception;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;

@ControllerAdvice
public class UnauthorisedFileDownloadExceptionHandler {

    @ExceptionHandler(UnauthorisedFileDownloadException.class)
    public String handleUnauthorisedFileDownload(
            HttpServletRequest request, Exception ex) {

        return "redirect:/unauthorized";
    }
}
