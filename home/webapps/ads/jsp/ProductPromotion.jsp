<%-- Views "elaProductPromotion", "dspProductPromotion" and "adapProductPromotion" (PromotionActionAPI): the product to try (product, from the view) for the name asked (pName). --%>
<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>${param.product}</title></head>
<body>
<h1>Try ${param.product}</h1>
<p>${param.product} is not activated in this installation${empty param.pName ? '' : ' (asked for: '.concat(param.pName).concat(')')}.</p>
<p><a href="${pageContext.request.contextPath}/Home.do">Back to the home page</a></p>
</body>
</html>
