Hello, ${name!"stranger"}!
<#if greeting??>${greeting}
</#if>
