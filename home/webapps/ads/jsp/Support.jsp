<%-- View "support" (SupportActionAPI.unspecified): the support page, with the session's community texts. --%>
<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Support</title></head>
<body>
<h1>Support</h1>
<ul>
<% for (java.util.Enumeration<String> names = session.getAttributeNames(); names.hasMoreElements();) {
       String name = names.nextElement();
       if (!"AUTH_OBJECT".equals(name)) { %>
  <li><%= org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(name + ": " + session.getAttribute(name)) %></li>
<% } } %>
</ul>
<p><a href="${pageContext.request.contextPath}/RestAPI/WC/SupportActionAPI?mTCall=createLog">Create the support file</a></p>
</body>
</html>
