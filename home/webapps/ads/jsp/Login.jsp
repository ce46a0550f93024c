<%-- Views "loginPage" and "demoLogin" (LoginActionAPI): the login form that ADSAuthenticationFilter takes at j_security_check. --%>
<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>${empty browserTitle ? 'Log360' : browserTitle}</title></head>
<body>
<h1>Log in${param.demo ? ' to the demo' : ''}</h1>
<form method="post" action="${pageContext.request.contextPath}/j_security_check">
  <p><label>User name <input name="j_username"></label></p>
  <p><label>Password <input type="password" name="j_password"></label></p>
  <p><label>Domain <input name="domainName" placeholder="the product's own accounts when empty"></label></p>
  <p><button type="submit">Log in</button></p>
</form>
</body>
</html>
