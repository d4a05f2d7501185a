<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>dmViewer</title></head>
<body>
<img src="${imgsource}" width="${imgWidth}" height="${imgHeight}">
</body>
</html>
