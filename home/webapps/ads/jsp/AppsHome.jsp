<%-- AppsHome.do, where Home.do redirects: the home page, filled from HomeActionAPI's calls. --%>
<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>${empty browserTitle ? 'Log360' : browserTitle}</title></head>
<body>
<h1 id="product">Log360</h1>
<p id="user"></p>
<p id="migration"></p>
<ul id="tabs"></ul>
<p><a href="${pageContext.request.contextPath}/SSOutAction.do">Log out</a></p>
<script>
fetch('${pageContext.request.contextPath}/RestAPI/WC/HomeActionAPI?mTCall=getGlobalDetails').then(r => r.json()).then(details => {
  document.getElementById('product').textContent = details.generalDetails.PRODUCT_DISPLAY_NAME;
  document.getElementById('user').textContent = 'Logged in as ' + details.userDetails.NAME + (details.userDetails.IS_ADMIN ? ' (administrator)' : '');
  document.getElementById('migration').textContent = details.SHOW_MIGRATION_STATUS === 'NULL' ? '' : details.SHOW_MIGRATION_STATUS;
  details.generalDetails.TABS.forEach(tab => {
    const item = document.createElement('li');
    item.textContent = tab.TAB_NAME;
    document.getElementById('tabs').appendChild(item);
  });
});
</script>
</body>
</html>
