<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>dmViewer</title></head>
<body>
<object data="${imgsource}" type="image/svg+xml"></object>
</body>
</html>
