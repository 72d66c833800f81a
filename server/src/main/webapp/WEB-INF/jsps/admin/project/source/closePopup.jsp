<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html><body><script>
if (window.opener) { window.opener.location.reload(); window.close(); } else { history.back(); }
</script></body></html>
