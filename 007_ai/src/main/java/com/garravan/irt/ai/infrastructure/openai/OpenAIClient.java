/*
 * Wraps the OpenAI HTTP API behind blocking calls for embeddings, text responses, input-token
 * counting and the batch file workflow. The constructor builds one pooled Reactor Netty client
 * with connect, response, read and write timeouts, an optional HTTP proxy taken from JVM
 * properties, and bearer-token headers. Every method sends its request through the resulting
 * WebClient and blocks for the result. JSON posts go through executeJsonPost or
 * executeJsonPostForJsonNode, which retry the failures OpenAIErrorClassifier marks retryable; the
 * other calls make a single attempt. Failures are rethrown as ApplicationException with a message
 * from extractErrorDetail, except in deleteFile and cancelBatchJob, which log and swallow them.
 */
package com.garravan.irt.ai.infrastructure.openai;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.irt.ai.infrastructure.config.OpenAiClientConfig;
import com.garravan.irt.common.exception.ApplicationException;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import io.netty.channel.ChannelOption;
import io.netty.handler.timeout.ReadTimeoutHandler;
import io.netty.handler.timeout.WriteTimeoutHandler;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.http.MediaType;
import org.springframework.http.client.MultipartBodyBuilder;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.netty.http.client.HttpClient;
import reactor.netty.resources.ConnectionProvider;
import reactor.netty.transport.ProxyProvider;
import reactor.util.retry.Retry;

/**
 * Each instance owns its connection pool, embedding cache and model, so an embedding model and a
 * response model need separate instances; the pool is released only by close.
 */
@Slf4j
public class OpenAIClient {

    /**
     * Shared by every instance and the static parsers; here it is used only through readTree, into
     * generic JsonNode trees.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * Requires one or more letters, digits, underscores, colons or hyphens and nothing else:
     * "batch_abc123" matches, while "", "a/b" and "file.jsonl" do not.
     */
    private static final Pattern OPENAI_ID_PATTERN = Pattern.compile("^[a-zA-Z0-9_:-]+$");

    @Getter
    private final WebClient webClient;
    @Getter
    private final ConnectionProvider connectionProvider;
    /**
     * Keyed by the exact input string; entries expire six hours after being written, and the cache
     * holds at most 10,000 vectors, evicting beyond that.
     */
    @Getter
    private final Cache<String, float[]> embeddingCache;
    /**
     * Sent as the model by both embed and generateResponse, and used by countInputTokens only when
     * the payload has no model of its own.
     */
    @Getter
    private final String model;

    /**
     * Relative paths such as "/embeddings" and "/batches" are resolved against baseUrl, and apiKey
     * goes into the Authorization header of every request.
     */
    public OpenAIClient(String apiKey, String model, boolean useProxyForConnections, String baseUrl) {
        this.connectionProvider = ConnectionProvider.builder("openai-connection-pool")
            .maxConnections(OpenAiClientConfig.OPENAI_MAX_CONNECTIONS)
            .maxIdleTime(Duration.ofSeconds(OpenAiClientConfig.OPENAI_MAX_IDLE_TIME_SECONDS))
            .pendingAcquireTimeout(Duration.ofSeconds(OpenAiClientConfig.OPENAI_PENDING_ACQUIRE_TIMEOUT_SECONDS))
            .build();

        // The connect timeout is fixed at 20000 ms, and responseTimeout bounds the wait for a
        // response. The handlers added to each new channel raise Netty timeout exceptions when
        // nothing is read or written within their limits, and OpenAIErrorClassifier treats those
        // exceptions as retryable.
        HttpClient httpClientBase = HttpClient.create(connectionProvider)
            .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 20000)
            .responseTimeout(Duration.ofSeconds(OpenAiClientConfig.REQUEST_TIMEOUT))
            .doOnChannelInit((connectionObserver, channel, remoteAddress) -> {
                channel.pipeline().addLast(new ReadTimeoutHandler(OpenAiClientConfig.READ_TIMEOUT));
                channel.pipeline().addLast(new WriteTimeoutHandler(OpenAiClientConfig.WRITE_TIMEOUT));
            });

        // These JVM system properties are read once, at construction, so later changes do not
        // affect this client. The port must parse as an integer, or Integer.parseInt throws and
        // construction fails.
        String proxyHost = System.getProperty("https.proxyHost");
        String proxyPort = System.getProperty("https.proxyPort");

        // The proxy is used only when the flag is set and both properties are non-blank; otherwise
        // the base client connects directly.
        HttpClient httpClient = shouldUseProxy(useProxyForConnections, proxyHost, proxyPort) ?
            httpClientBase.proxy(proxySpec -> proxySpec.type(ProxyProvider.Proxy.HTTP)
                .host(proxyHost)
                .port(Integer.parseInt(proxyPort))) : httpClientBase;

        // The JSON Content-Type default applies to every request unless a call overrides it, as
        // uploadBatchBytes does with multipart form data.
        this.webClient = WebClient.builder()
            .clientConnector(new ReactorClientHttpConnector(httpClient))
            .baseUrl(baseUrl)
            .defaultHeader("Authorization", "Bearer " + apiKey)
            .defaultHeader("Content-Type", "application/json")
            .build();

        this.embeddingCache = Caffeine.newBuilder()
            .expireAfterWrite(6, TimeUnit.HOURS)
            .maximumSize(10_000)
            .build();

        this.model = model;
    }

    // ========== General methods ==========

    public float[] embed(String inputText) {
        log.debug("#embed inputTextLength={}", inputText == null ? 0 : inputText.length());
        try {
            // A hit skips the HTTP call entirely. Caffeine rejects null keys, so a null input
            // fails at this lookup and the catch below wraps the error.
            float[] cachedEmbedding = embeddingCache.getIfPresent(inputText);
            if (cachedEmbedding != null) {
                return cachedEmbedding;
            }

            Map<String, Object> requestPayload = new LinkedHashMap<>();
            requestPayload.put("model", model);
            requestPayload.put("input", inputText);

            String responseBody = executeJsonPost("/embeddings", requestPayload);

            float[] embeddingVector = parseEmbedding(responseBody);
            // The same array instance is cached and returned on later hits, so a caller that
            // modifies it changes what other callers receive.
            embeddingCache.put(inputText, embeddingVector);
            return embeddingVector;
        } catch (Exception exception) {
            String errorDetail = extractErrorDetail(exception);
            throw new ApplicationException("Failed to process embed: " + errorDetail, exception);
        }
    }

    /**
     * Posts the model and input to /responses with retry, then returns the text that parseResponse
     * extracts; failures are wrapped the same way as in embed.
     */
    public String generateResponse(String inputText) {
        log.debug("#generateResponse inputTextLength={}", inputText == null ? 0 : inputText.length());
        try {
            Map<String, Object> requestPayload = new LinkedHashMap<>();
            requestPayload.put("model", model);
            requestPayload.put("input", inputText);

            String responseBody = executeJsonPost("/responses", requestPayload);

            return parseResponse(responseBody);
        } catch (Exception exception) {
            String errorDetail = extractErrorDetail(exception);
            throw new ApplicationException("Failed to generate response: " + errorDetail, exception);
        }
    }

    // ========== Batch methods ==========

    public String uploadBatchBytes(byte[] jsonlBytes) {
        log.debug("#uploadBatchBytes jsonlByteLength={}", jsonlBytes == null ? 0 : jsonlBytes.length);
        try {
            // The file part gets a random UUID name ending in .jsonl, so every upload carries a
            // distinct filename.
            MultipartBodyBuilder multipartBodyBuilder = new MultipartBodyBuilder();
            multipartBodyBuilder.part("purpose", "batch");
            multipartBodyBuilder.part("file", jsonlBytes).filename(UUID.randomUUID() + ".jsonl").contentType(MediaType.TEXT_PLAIN);

            // Unlike executeJsonPost, this call has no retryWhen, so a single failed upload throws
            // at once; the classifier's flag is passed on so callers can decide whether to resend.
            String responseJson = webClient.post()
                .uri("/files")
                .contentType(MediaType.MULTIPART_FORM_DATA)
                .body(BodyInserters.fromMultipartData(multipartBodyBuilder.build()))
                .retrieve()
                .bodyToMono(String.class)
                .block();

            JsonNode rootNode = OBJECT_MAPPER.readTree(responseJson);
            // path("id").asText() returns an empty string when the response has no id, rather than
            // throwing.
            return rootNode.path("id").asText();
        } catch (Exception exception) {
            boolean retryable = OpenAIErrorClassifier.isRetryable(exception);
            String errorDetail = extractErrorDetail(exception);
            throw new ApplicationException("Failed to upload batch file: " + errorDetail, exception, retryable);
        }
    }

    /**
     * createBatchJob already wraps its own failures, so its ApplicationException is rethrown
     * unchanged, keeping its message and retryable flag instead of nesting it.
     */
    public String createBatchJobEmbeddings(String inputFileId) {
        log.debug("#createBatchJobEmbeddings inputFileId={}", inputFileId);
        try {
            return createBatchJob(inputFileId, "/v1/embeddings");
        } catch (ApplicationException applicationException) {
            throw applicationException;
        } catch (Exception exception) {
            boolean retryable = OpenAIErrorClassifier.isRetryable(exception);
            String errorDetail = extractErrorDetail(exception);
            throw new ApplicationException("Failed to create embeddings batch job: " + errorDetail, exception, retryable);
        }
    }

    /**
     * The payload is copied, so the caller's map is never modified, and "model" is added only when
     * absent, so a model given in the payload wins. A null payload makes the copy constructor
     * throw NullPointerException, which the generic catch wraps as non-retryable.
     */
    public long countInputTokens(Map<String, Object> responseRequestPayload) {
        log.debug("#countInputTokens payloadKeys={}", responseRequestPayload == null ? null : responseRequestPayload.keySet());
        // The clock starts before the request, so the logged elapsed time includes every retry and
        // backoff delay inside executeJsonPost.
        long startNanos = System.nanoTime();
        try {
            Map<String, Object> tokenCountRequestPayload = new LinkedHashMap<>(responseRequestPayload);
            if (!tokenCountRequestPayload.containsKey("model")) {
                tokenCountRequestPayload.put("model", model);
            }
            String responseBody = executeJsonPost("/responses/input_tokens", tokenCountRequestPayload);
            long inputTokenCount = parseInputTokenCount(responseBody);
            log.debug(
                "#countInputTokens succeeded inputTokens={} elapsedMs={}",
                inputTokenCount,
                TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos)
            );
            return inputTokenCount;
        } catch (ApplicationException applicationException) {
            log.warn(
                "#countInputTokens failed (application) elapsedMs={} message={}",
                TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos),
                applicationException.getMessage()
            );
            throw applicationException;
        } catch (Exception exception) {
            boolean retryable = OpenAIErrorClassifier.isRetryable(exception);
            String errorDetail = extractErrorDetail(exception);
            log.warn(
                "#countInputTokens failed elapsedMs={} retryable={} errorDetail={}",
                TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos),
                retryable,
                errorDetail
            );
            throw new ApplicationException("Failed to count input tokens: " + errorDetail, exception, retryable);
        }
    }

    public String createBatchJobResponses(String inputFileId) {
        log.debug("#createBatchJobResponses inputFileId={}", inputFileId);
        try {
            return createBatchJob(inputFileId, "/v1/responses");
        } catch (ApplicationException applicationException) {
            throw applicationException;
        } catch (Exception exception) {
            boolean retryable = OpenAIErrorClassifier.isRetryable(exception);
            String errorDetail = extractErrorDetail(exception);
            throw new ApplicationException("Failed to create responses batch job: " + errorDetail, exception, retryable);
        }
    }

    /**
     * Sends the uploaded file id, the API path each line runs against (for example
     * "/v1/embeddings") and a fixed 24h completion window. inputFileId travels in the JSON body
     * and is not checked against OPENAI_ID_PATTERN. The POST goes through executeJsonPost, so a
     * retryable failure resends it.
     */
    public String createBatchJob(String inputFileId, String endpoint) {
        log.debug("#createBatchJob inputFileId={} endpoint={}", inputFileId, endpoint);
        try {
            Map<String, Object> requestPayload = new LinkedHashMap<>();
            requestPayload.put("input_file_id", inputFileId);
            requestPayload.put("endpoint", endpoint);
            requestPayload.put("completion_window", "24h");

            String responseBody = executeJsonPost("/batches", requestPayload);

            JsonNode rootNode = OBJECT_MAPPER.readTree(responseBody);
            // Returns the batch id, or an empty string if the response has none; this id is what
            // getBatchJobStatus and cancelBatchJob take.
            return rootNode.path("id").asText();
        } catch (Exception exception) {
            boolean retryable = OpenAIErrorClassifier.isRetryable(exception);
            String errorDetail = extractErrorDetail(exception);
            throw new ApplicationException("Failed to create batch job: " + errorDetail, exception, retryable);
        }
    }

    public JsonNode getBatchJobStatus(String batchId) {
        log.debug("#getBatchJobStatus batchId={}", batchId);
        try {
            // An invalid id throws IllegalArgumentException before any request is made; the catch
            // wraps it as non-retryable. The GET itself runs once, without retry, and returns the
            // whole batch object as a tree so the caller reads the fields it needs.
            validateOpenAiId(batchId, "batchId");
            String json = webClient.get()
                .uri("/batches/" + batchId)
                .retrieve()
                .bodyToMono(String.class)
                .block();
            return OBJECT_MAPPER.readTree(json);
        } catch (Exception exception) {
            boolean retryable = OpenAIErrorClassifier.isRetryable(exception);
            String errorDetail = extractErrorDetail(exception);
            throw new ApplicationException("Failed to retrieve batch status: " + errorDetail, exception, retryable);
        }
    }

    /**
     * Downloads a batch output file to a temporary local file, then returns its path.
     *
     * @return path to a downloaded .jsonl file
     */
    public Path downloadBatchOutputToFile(String fileId) {
        log.debug("#downloadBatchOutputToFile fileId={}", fileId);
        // Starts as null so the catch can tell whether a file was created; validation runs first,
        // so an invalid id fails before any temp file exists.
        Path temporaryFilePath = null;
        try {
            validateOpenAiId(fileId, "fileId");
            // createTempFile makes an empty file in the default temp directory, and the write
            // below opens that existing file with TRUNCATE_EXISTING and WRITE.
            temporaryFilePath = Files.createTempFile("openai-batch-", ".jsonl");

            // The body is streamed as data buffers straight to disk, so a large output file is
            // never held in memory as one string.
            Flux<DataBuffer> responseDataBufferFlux = webClient.get()
                .uri("/files/" + fileId + "/content")
                .retrieve()
                .bodyToFlux(DataBuffer.class);

            Mono<Void> completionMono = DataBufferUtils.write(
                responseDataBufferFlux,
                temporaryFilePath,
                StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE
            );

            // Nothing is requested until block subscribes, and it returns only once the whole
            // stream is written. On success the caller owns the file; nothing here deletes it.
            completionMono.block();
            return temporaryFilePath;
        } catch (Exception exception) {
            // Any failure after the file exists, including a partial write, removes the file; a
            // failed delete is only logged, and the original error still propagates.
            if (temporaryFilePath != null) {
                try {
                    Files.deleteIfExists(temporaryFilePath);
                } catch (Exception deleteException) {
                    log.warn("Failed to delete temp file {} after download error", temporaryFilePath, deleteException);
                }
            }
            boolean retryable = OpenAIErrorClassifier.isRetryable(exception);
            String errorDetail = extractErrorDetail(exception);
            throw new ApplicationException("Failed to download batch: " + errorDetail, exception, retryable);
        }
    }

    /**
     * Best-effort OpenAI file deletion.
     * Treats {@code 404 Not Found} as success. All other errors are logged and reported as {@code false}
     * without throwing.
     *
     * @param fileId OpenAI file id; blank or null is treated as already deleted
     * @return {@code true} if the file was deleted or was already absent; {@code false} otherwise
     */
    public boolean deleteFile(String fileId) {
        log.debug("#deleteFile fileId={}", fileId);
        if (StringUtils.isBlank(fileId)) {
            return true;
        }
        try {
            // An id that fails the pattern throws IllegalArgumentException, which the last catch
            // turns into false instead of an exception.
            validateOpenAiId(fileId, "fileId");
            webClient.delete()
                .uri("/files/" + fileId)
                .retrieve()
                .bodyToMono(String.class)
                .block();
            return true;
        } catch (WebClientResponseException.NotFound notFoundException) {
            log.debug("OpenAI file {} already absent, treating delete as success", fileId);
            return true;
        } catch (Exception exception) {
            log.warn("Failed to delete OpenAI file {}: {}", fileId, extractErrorDetail(exception));
            return false;
        }
    }

    /**
     * Best-effort attempt to cancel a batch. Treats {@code 404 Not Found} as success;
     * logs and swallows all other failures.
     *
     * @param batchId OpenAI batch id; blank or null is ignored
     */
    public void cancelBatchJob(String batchId) {
        log.debug("#cancelBatchJob batchId={}", batchId);
        if (StringUtils.isBlank(batchId)) {
            return;
        }
        try {
            // A malformed id ends in the last catch and is only logged, so this method never
            // throws for a non-blank id.
            validateOpenAiId(batchId, "batchId");
            webClient.post()
                .uri("/batches/" + batchId + "/cancel")
                .retrieve()
                .bodyToMono(String.class)
                .block();
        } catch (WebClientResponseException.NotFound notFoundException) {
            log.debug("OpenAI batch {} already absent, treating cancel as success", batchId);
        } catch (Exception exception) {
            log.warn("Failed to cancel OpenAI batch {}: {}", batchId, extractErrorDetail(exception));
        }
    }

    /**
     * Works like executeJsonPost but accepts any payload object, asks for JSON and decodes the
     * body into a JsonNode with the WebClient's own codecs instead of OBJECT_MAPPER.
     */
    public JsonNode executeJsonPostForJsonNode(String uri, Object requestPayload) {
        log.debug("#executeJsonPostForJsonNode uri={}", uri);
        try {
            // Uses the same backoff and filter as executeJsonPost, so up to MAX_ATTEMPTS + 1
            // requests are sent, and only for errors the classifier accepts.
            Retry retrySpecification = Retry.backoff(OpenAiClientConfig.MAX_ATTEMPTS, OpenAiClientConfig.INITIAL_BACKOFF_DURATION)
                .maxBackoff(OpenAiClientConfig.MAX_BACKOFF_DURATION)
                .filter(OpenAIErrorClassifier::isRetryable);

            return webClient.post()
                .uri(uri)
                .contentType(MediaType.APPLICATION_JSON)
                .accept(MediaType.APPLICATION_JSON)
                .bodyValue(requestPayload)
                .retrieve()
                .bodyToMono(JsonNode.class)
                .retryWhen(retrySpecification)
                .block();
        } catch (ApplicationException applicationException) {
            throw applicationException;
        } catch (Exception exception) {
            // When the retries run out, Reactor reports the last failure as the cause of its own
            // exception; extractErrorDetail walks the cause chain, so it still reaches the HTTP
            // error body.
            boolean retryable = OpenAIErrorClassifier.isRetryable(exception);
            String errorDetail = extractErrorDetail(exception);
            throw new ApplicationException("Failed to execute Responses API call: " + errorDetail, exception, retryable);
        }
    }

    /**
     * Disposes the pool that all requests of this instance share; any failure is only logged, so
     * close does not throw.
     */
    public void close() {
        log.debug("#close");
        try {
            connectionProvider.dispose();
        } catch (Exception exception) {
            log.warn("Failed to dispose connection provider", exception);
        }
    }

    /**
     * Walks the exception chain and extracts a human-readable error detail from the first
     * {@link WebClientResponseException} found. Falls back to the top-level exception message.
     */
    private static String extractErrorDetail(Throwable exception) {
        for (Throwable cause = exception; cause != null; cause = cause.getCause()) {
            if (cause instanceof WebClientResponseException responseException) {
                String responseBody = responseException.getResponseBodyAsString();
                // A blank response body falls back to the exception's own message.
                if (!StringUtils.isNotBlank(responseBody)) {
                    return responseException.getMessage();
                }
                try {
                    JsonNode errorNode = OBJECT_MAPPER.readTree(responseBody);
                    JsonNode messageNode = errorNode.path("error").path("message");
                    // Example: the body {"error":{"message":"Invalid model"}} yields "Invalid
                    // model"; a JSON body without error.message yields the raw body, and the catch
                    // returns a non-JSON body unchanged.
                    return messageNode.isMissingNode() ? responseBody : messageNode.asText();
                } catch (Exception e) {
                    return responseBody;
                }
            }
        }
        // With no HTTP response in the chain, the top-level message is used, which may itself be
        // null; a null exception gives "".
        return exception != null ? exception.getMessage() : "";
    }

    /**
     * Only the first item of data is read, which matches the single input string that embed sends.
     * If that item has no "embedding" field, the missing node has size 0 and an empty vector is
     * returned instead of an error. Each value is narrowed from double to float.
     */
    private static float[] parseEmbedding(String json) {
        try {
            JsonNode rootNode = OBJECT_MAPPER.readTree(json);

            JsonNode dataArray = rootNode.path("data");
            if (!dataArray.isArray() || dataArray.isEmpty()) {
                throw new ApplicationException("OpenAI embedding response has empty 'data' array");
            }

            JsonNode embeddingNode = dataArray.get(0).path("embedding");

            int vectorLength = embeddingNode.size();
            float[] embeddingVector = new float[vectorLength];
            for (int index = 0; index < vectorLength; index++) {
                // asDouble returns 0.0 for a non-numeric element rather than throwing.
                embeddingVector[index] = (float) embeddingNode.get(index).asDouble();
            }
            return embeddingVector;
        } catch (ApplicationException applicationException) {
            // The empty-data error is rethrown as is, so its message is not buried under "Failed
            // to parse embedding".
            throw applicationException;
        } catch (Exception exception) {
            throw new ApplicationException("Failed to parse embedding", exception);
        }
    }

    /**
     * Parses the Responses API output and extracts the text content from the first message.
     * <p>
     * The {@code output} array may contain items of several types; this method iterates through
     * all elements to find the first item where {@code type == "message"}.
     * <p>
     * Example: {@code {"output":[{"type":"message","content":[{"type":"output_text","text":"..."}]}]}}
     */
    private static String parseResponse(String json) {
        try {
            JsonNode rootNode = OBJECT_MAPPER.readTree(json);

            JsonNode outputArray = rootNode.path("output");
            if (!outputArray.isArray() || outputArray.isEmpty()) {
                throw new ApplicationException("OpenAI response has empty 'output' array");
            }

            JsonNode messageNode = findMessageOutput(outputArray);

            JsonNode contentArray = messageNode.path("content");
            if (!contentArray.isArray() || contentArray.isEmpty()) {
                throw new ApplicationException("OpenAI response has empty 'content' array");
            }

            // Only the first content item's text is returned, and other items are ignored; if that
            // item has no "text" field, the result is an empty string.
            return contentArray.get(0).path("text").asText();
        } catch (ApplicationException applicationException) {
            throw applicationException;
        } catch (Exception exception) {
            throw new ApplicationException("Failed to parse response", exception);
        }
    }

    /**
     * The first item typed "message" wins and later ones are ignored; if none exists, the
     * exception lists every type found.
     */
    private static JsonNode findMessageOutput(JsonNode outputArray) {
        for (JsonNode outputItem : outputArray) {
            if ("message".equals(outputItem.path("type").asText())) {
                return outputItem;
            }
        }
        throw new ApplicationException(
            "OpenAI response has no 'message' item in 'output' array. Found types: " + collectOutputTypes(outputArray)
        );
    }

    /**
     * Example: output [{"type":"reasoning"},{"id":"x"}] gives "reasoning, unknown", because
     * asText("unknown") supplies the default when "type" is missing.
     */
    private static String collectOutputTypes(JsonNode outputArray) {
        StringBuilder types = new StringBuilder();
        for (JsonNode outputItem : outputArray) {
            if (!types.isEmpty()) {
                types.append(", ");
            }
            types.append(outputItem.path("type").asText("unknown"));
        }
        return types.toString();
    }

    /**
     * Parses the {@code input_tokens} field from the response of the
     * {@code POST /v1/responses/input_tokens} endpoint.
     */
    private static long parseInputTokenCount(String json) {
        // A response without input_tokens gives 0 from asLong, not an error; only unreadable JSON
        // throws.
        try {
            JsonNode rootNode = OBJECT_MAPPER.readTree(json);
            return rootNode.path("input_tokens").asLong();
        } catch (Exception exception) {
            throw new ApplicationException("Failed to parse input token count", exception);
        }
    }

    /**
     * Shared POST path for embed, generateResponse, countInputTokens and createBatchJob; it
     * returns the raw body for the caller's parser. Retry.backoff counts retries, so up to
     * MAX_ATTEMPTS + 1 requests go out, and each one resends the same payload. The delays grow
     * exponentially with jitter, starting at INITIAL_BACKOFF_DURATION and capped at
     * MAX_BACKOFF_DURATION. Any failure the classifier rejects ends the chain at once. block has
     * no timeout of its own, so the HTTP client timeouts and the backoff delays bound the wait.
     */
    private String executeJsonPost(String uri, Map<String, Object> requestPayload) {
        Retry retrySpecification = Retry.backoff(OpenAiClientConfig.MAX_ATTEMPTS, OpenAiClientConfig.INITIAL_BACKOFF_DURATION)
            .maxBackoff(OpenAiClientConfig.MAX_BACKOFF_DURATION)
            .filter(OpenAIErrorClassifier::isRetryable);

        return webClient.post()
            .uri(uri)
            .contentType(MediaType.APPLICATION_JSON)
            .bodyValue(requestPayload)
            .retrieve()
            .bodyToMono(String.class)
            .retryWhen(retrySpecification)
            .block();
    }

    /**
     * Allowing only alphanumeric, dash, underscore and colon characters prevents path traversal
     * (e.g. "../", "%2e%2e") from being sent into the URI.
     */
    private static void validateOpenAiId(String id, String paramName) {
        // Null and empty ids both fail, since the pattern needs at least one character; callers
        // catch the IllegalArgumentException and either wrap it or, in deleteFile and
        // cancelBatchJob, swallow it.
        if (id == null || !OPENAI_ID_PATTERN.matcher(id).matches()) {
            throw new IllegalArgumentException("Invalid OpenAI " + paramName + " format: " + id);
        }
    }

    /**
     * All three conditions must hold; a set flag with a missing host or port falls back to a
     * direct connection.
     */
    private boolean shouldUseProxy(boolean useProxyForConnections, String proxyHost, String proxyPortString) {
        return useProxyForConnections && StringUtils.isNotBlank(proxyHost) && StringUtils.isNotBlank(proxyPortString);
    }
}
