<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>dmViewer</title></head>
<body>
<p>Файлы для подписи: ${tokenPaths}</p>
</body>
</html>
