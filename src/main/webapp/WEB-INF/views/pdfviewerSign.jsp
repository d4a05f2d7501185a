<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>dmViewer</title></head>
<body>
<div>${stampsign}</div>
<iframe src="${imgsource}" width="100%" height="900"></iframe>
</body>
</html>
