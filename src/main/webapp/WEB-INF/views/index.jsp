<%-- "/" (WebMvcConfiguration view controller): sends the browser to the login page, which the
     licence filter checks. --%>
<% response.sendRedirect(request.getContextPath() + "/web/public/login-resolver"); %>
